package com.caltavik.android.core.tabs.service.geocoding;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.core.util.AsyncHttpDownloadTask;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up an address with the Google Geocoding web service and reports only the first match's
 * coordinates to the listener.
 */
public class Geocoder2 {
	
	/**
	 * 
	 * @param address - Encodes location first, from UTF-8 to the MIME format application/x-www-form-urlencoded.
	 * Converts each space to a plus sign and each non-alphanumeric character (except a space) to a URL-encoded equivalent.
	 * Does not need to include 'us' or 'US' in address except where disambiguation is needed.
	 * @param swPoint - geocoder results should be limited to the south-west corner of a bounding box.
	 * @param nePoint - geocoder results should be limited to the north-east corner of a bounding box.
	 * @param geocoderListener receives the result or failure
	 */
	public static void geocodeLocation(String address, final LatLng swPoint, final LatLng nePoint, final GeocoderListener geocoderListener) {
		try {
			address = URLEncoder.encode(address, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			geocoderListener.onFailure();
		}
		String bounds = swPoint.latitude+","+swPoint.longitude;
		// The "|" between the two corners goes in already percent-encoded as %7C, because bounds
		// is never passed through URLEncoder.
		bounds += "%7C";
		bounds += nePoint.latitude+","+nePoint.longitude;
		String url = "https://maps.googleapis.com/maps/api/geocode/json?address=%s&bounds=%s&sensor=false&region=us";
		// The first %s takes the encoded address and the second the bounds, so the argument order
		// matters.
		url = String.format(url, address, bounds);
		AsyncHttpDownloadTask downloadTask = new AsyncHttpDownloadTask();
		downloadTask.setAsyncHttpDownloadTaskListener(new AsyncHttpDownloadTask.AsyncHttpDownloadTaskListener() {
			
			@Override
			public void onSuccess(ByteArrayOutputStream byteArrayOutputStream, int tag) {
				String responseString = byteArrayOutputStream.toString();
				
				try {
					JSONObject responseObj = new JSONObject(responseString);
					JSONArray results = responseObj.getJSONArray("results");
					
					// With no matches, "results" is empty and getJSONObject(0) throws
					// JSONException, so an address that finds nothing reaches onFailure.
					JSONObject firstResult = results.getJSONObject(0);
					JSONObject geometry = firstResult.getJSONObject("geometry");
					JSONObject location = geometry.getJSONObject("location");
					
					// The first result is used even when several match.
					LatLng latLng = new LatLng(location.getDouble("lat"), location.getDouble("lng"));
					geocoderListener.onSuccess(latLng);
				} catch (JSONException e) {
					Log.d("outagemap", "Geocoder2 JSON parsing error:"+e.getMessage());
					geocoderListener.onFailure();
				}
			}

			@Override
			public void onFailure(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError  error, int tag) {
				geocoderListener.onFailure();
			}
		});
		downloadTask.execute(url);
	}
	
	/**
	 * Receives results or failure event from geocodeLocation()
	 *
	 */
	public interface GeocoderListener extends EventListener {
		/**
		 * Called on a successful lookup.
		 * @param latLng
		 */
		void onSuccess(LatLng latLng);

		/**
		 * Called on a failed lookup
		 */
		void onFailure();
	}
	
	public Geocoder2() {}


}
