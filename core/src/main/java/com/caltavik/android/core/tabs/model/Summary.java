/*
 * Plain holder for one area's outage summary: the provider, area, state, customers without power,
 * total customers and the restoration estimate, each set and read as text.
 */
package com.caltavik.android.core.tabs.model;

public class Summary {

	private String utility;
	private String areaName;
	private String state;
	/**
	 * Counts and the estimate are kept exactly as set, as strings, so any arithmetic needs a parse
	 * by the caller.
	 */
	private String customersOut;
	private String totalCustomers;
	private String estimatedRestoration;

	public void setUtility(String utility) {
		this.utility = utility;
	}

	public String getUtility() {
		return utility;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getState() {
		return state;
	}

	public void setCustomersOut(String customersOut) {
		this.customersOut = customersOut;
	}

	public String getCustomersOut() {
		return customersOut;
	}

	public void setTotalCustomers(String totalCustomers) {
		this.totalCustomers = totalCustomers;
	}

	public String getTotalCustomers() {
		return totalCustomers;
	}

	public void setEstimatedRestoration(String estimatedRestoration) {
		this.estimatedRestoration = estimatedRestoration;
	}

	public String getEstimatedRestoration() {
		return estimatedRestoration;
	}
}
