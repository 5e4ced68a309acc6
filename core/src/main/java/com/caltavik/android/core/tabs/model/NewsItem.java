/*
 * Plain holder for one parsed news feed entry: each field starts null, setters fill it and getters
 * hand back whatever was set, with no checks. The tests show the feed reader storing a readable
 * pubDate reformatted as month, day and year, and any other pubDate as given.
 */
package com.caltavik.android.core.tabs.model;

/**
 * One item of the news feed.
 */
public class NewsItem {

	private String title;
	private String description;
	private String summary;
	private String linkURL;
	private String imageUrl;
	/**
	 * Kept as text rather than a date type, so a date the feed reader cannot parse can still be
	 * stored unchanged.
	 */
	private String pubDate;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPubDate() {
		return pubDate;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}
}
