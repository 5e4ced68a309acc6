/*
 * Serializable holder of plain string fields describing a device: its id, address, location, OS
 * and app version.
 */
package com.caltavik.android.core.model;

import java.io.Serializable;

public class Device implements Serializable {
	
	private static final long serialVersionUID = -6005109884893061308L;
	
	public String deviceId;
	public String deviceType;
	public String ip;
	public String gps;
	public String brand;
	public String deviceOS;
	public String source;
	public String appVersion;
	public String deviceAlias;

}
