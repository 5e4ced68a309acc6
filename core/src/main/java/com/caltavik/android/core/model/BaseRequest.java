/*
 * Serializable request base: a Device plus a type string that subclasses set.
 */
package com.caltavik.android.core.model;

import java.io.Serializable;

public class BaseRequest implements Serializable {

	private static final long serialVersionUID = 3589518635367017627L;
	
	public Device mobilifiDevice;
	public String requestType;

}
