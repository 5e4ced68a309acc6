/*
 * Plain holder for one outage on the map: setters fill it and getters return what was set, with no
 * checks, so each field stays null until set. The position is a GeoPoint, and the icon is held
 * both by its URL and, once something loads it, as a Drawable.
 */
package com.caltavik.android.core.tabs.model;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

/**
 * One outage read from the KML feed: a Placemark with its icon.
 */
public class Outage {

	private String name;
	private String description;
	private String styleUrl;
	/**
	 * GeoPoint stores whole millionths of a degree, so a latitude of 40.5 is held as 40500000.
	 */
	private GeoPoint geoPoint;
	private String imageURL;
	/**
	 * Null until a caller loads the image at imageURL and sets it here; nothing in this class
	 * fetches it.
	 */
	private Drawable imageDrawable;

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setStyleUrl(String styleUrl) {
		this.styleUrl = styleUrl;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint) {
		this.geoPoint = geoPoint;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public Drawable getImageDrawable() {
		return imageDrawable;
	}

	public void setImageDrawable(Drawable imageDrawable) {
		this.imageDrawable = imageDrawable;
	}
}
