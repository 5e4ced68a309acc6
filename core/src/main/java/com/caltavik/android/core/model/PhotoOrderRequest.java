/*
 * Request carrying a generically typed photo-order payload, with requestType fixed at
 * construction.
 */
package com.caltavik.android.core.model;

public class PhotoOrderRequest<T> extends BaseRequest  {
	
	private static final long serialVersionUID = -5770845752825460677L;
	
	public T photoOrder;
	
	public PhotoOrderRequest(){
		requestType="PHOTOORDER";
	}

}
