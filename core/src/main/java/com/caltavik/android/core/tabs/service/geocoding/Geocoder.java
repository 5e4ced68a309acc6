package com.caltavik.android.core.tabs.service.geocoding;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up a place name with the same Google Geocoding web service as Geocoder2, but waits for
 * the answer and gives the first match as a GeoPoint.
 */
public class Geocoder {

	private static final String URL = "https://maps.googleapis.com/maps/api/geocode/json?address=%s&bounds=%s&sensor=false&region=us";

	/**
	 * Goes over the network, so call it off the UI thread.
	 *
	 * @return the first match, or null when nothing matches
	 * @throws Exception when the service cannot be reached or its answer not read
	 */
	public static GeoPoint getFromLocationName(String locationName, GeoPoint southWest, GeoPoint northEast)
			throws Exception {
		String bounds = southWest.getLatitudeE6() / 1E6 + "," + southWest.getLongitudeE6() / 1E6
				+ "%7C" + northEast.getLatitudeE6() / 1E6 + "," + northEast.getLongitudeE6() / 1E6;
		String url = String.format(URL, URLEncoder.encode(locationName, "utf-8"), bounds);
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.getEntity().writeTo(out);
		JSONArray results = new JSONObject(out.toString("UTF-8")).getJSONArray("results");
		if (results.length() == 0) {
			return null;
		}
		JSONObject location = results.getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
		return new GeoPoint((int) (location.getDouble("lat") * 1E6), (int) (location.getDouble("lng") * 1E6));
	}
}
