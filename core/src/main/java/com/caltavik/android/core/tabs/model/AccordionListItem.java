package com.caltavik.android.core.tabs.model;

/**
 * A row of an accordion list: a title, and a body shown while the row is open.
 */
public class AccordionListItem {

	private String title;
	private String body;
	private boolean open;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}
}
