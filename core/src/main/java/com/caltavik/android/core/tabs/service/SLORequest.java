/*
 * Fetches streetlight data from a remote asset service and reports it through a completion
 * listener. send clears earlier results and gets a user token if none is cached or it is too old.
 * It then either reports an incident or fetches assets and incidents in parallel.
 * SLODownloadListener receives every download, tells them apart by tag and continues the chain.
 * The token and its start time are static and shared by all instances, while the arrays and light
 * list belong to one instance, so a second send on it clears results still being collected.
 */
package com.caltavik.android.core.tabs.service;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.model.Streetlight;
import com.caltavik.android.core.util.AsyncHttpDownloadTask;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SLORequest {

	/**
	 * Request types also serve as download tags; any type other than ASSET_DETAILS and
	 * REPORT_INCIDENT fetches lights.
	 */
	public final static int REQUEST_TYPE_TOKEN = 1;
	public final static int REQUEST_TYPE_ASSETS = 2;
	public final static int REQUEST_TYPE_ASSET_DETAILS = 3;
	public final static int REQUEST_TYPE_INCIDENTS = 4;
	public final static int REQUEST_TYPE_REPORT_INCIDENT = 5;
	public final static String SLO_MSG_INCIDENT =  "We are aware of a problem with this light.";
    /**
     * A token is reused for up to 115 minutes, five fewer than the 120 the token URL asks for.
     */
    public final static int tokenExpiryMinutes = 115;

    private final static String SLO_URL_TOKEN = "https://www.asset-service.example/WCFService/IFCommonService.svc/json/usertoken?username="+ CfgMgr.getInstance().sloUsername+"&password=&expiryminutes=120";
	private final static String SLO_URL_ASSETS = "https://www.asset-service.example/WCFService/IFAssetService.svc/json/visiblepoints?usertoken=%s&";
	private final static String SLO_URL_INCIDENTS = "https://www.asset-service.example/WCFService/IFIncidentService.svc/json/visiblepoints?usertoken=%s&";
	private final static String SLO_URL_REPORT_INCIDENT = "https://www.asset-service.example/WCFService/IFIncidentService.svc/json/reportincident?usertoken=%s&";
    /**
     * Static, so a token fetched by any instance is reused by all; it is stored URL-encoded so it
     * can go straight into a query string.
     */
    private static String token;
    /**
     * Epoch seconds when the cached token was received; zero until the first token arrives.
     */
    private static double expiryStartSeconds;

	private JSONArray assets;
	private JSONArray incidents;
	private int requestType;
    private HashMap<String,String> params;

    private SLORequestCompletionListener completionListener;

    private ArrayList<Streetlight> streetlights = new ArrayList<Streetlight>();

    private AsyncHttpDownloadTask.AsyncHttpDownloadTaskListener downloadListener = new SLODownloadListener();

	/**
	 * Every download shares this instance's listener, is tagged with its request type and has a
	 * 15-second timeout; tasks run asynchronously, so results may arrive in any order.
	 */
	public void download(String url, int tag) {

        AsyncHttpDownloadTask task = new AsyncHttpDownloadTask();
		task.setTimeoutSeconds(15);
        task.setTag(tag);
        task.setAsyncHttpDownloadTaskListener(downloadListener);
        task.execute(url);
	}

	public void send() {

		// Without a listener no result could be delivered, so the request is dropped with only a
		// log entry.
		if (completionListener == null) {
			Log.e("ifactor", "SLORequest: completionListener must be set");
			return;
		}

		this.assets = null;
		this.incidents = null;
		// A new list for each send, so lights from an earlier send are not delivered again.
		this.streetlights = new ArrayList<Streetlight>();
        // Example: a token received 7000 seconds ago gives floor(7000/60) = 116 minutes, which is
        // at least 115, so a new token is fetched; a negative value also forces a refresh.
        long now = System.currentTimeMillis()/1000;
        double secondsSinceTokenGiven = now - expiryStartSeconds;
        double minutesSinceTokenGiven = Math.floor(secondsSinceTokenGiven/60);
        Log.d("ifc", "minutes since we got last SLO token: " + minutesSinceTokenGiven);
        if (token == null || minutesSinceTokenGiven < 0 || minutesSinceTokenGiven >= tokenExpiryMinutes) {
			Log.d("ifc", "Getting SLO token");
			// The token URL has no format specifier, so the token argument leaves it unchanged;
			// the chosen request runs once the token response arrives.
			download(String.format(SLO_URL_TOKEN, token), REQUEST_TYPE_TOKEN);
		} else {
			if (requestType == REQUEST_TYPE_ASSET_DETAILS) {
				getAssetDetails();
			} else if (requestType == REQUEST_TYPE_REPORT_INCIDENT) {
				reportIncident();
			} else {
				getLights();
			}
		}
	}
	
	/**
	 * Joins params as key=value pairs separated by &, in HashMap order, so {a=1, b=2} gives
	 * a=1&b=2 or b=2&a=1, and an empty map gives an empty string; params must be set before a
	 * light or report request.
	 */
	private String serializeParams() {
		
		String str = "";
		int idx = 0;
		int len = params.size();
		for (Map.Entry<String, String> entry : params.entrySet()) {
		    String key = entry.getKey();
		    String val = entry.getValue();
		    String param = String.format("%s=%s%s", key, val, idx < len - 1 ? "&" : "");
            str += param;
            idx++;
		}
		
		return str;
	}

    private void reportIncident() {
        String paramString = serializeParams();
        String url = String.format(SLO_URL_REPORT_INCIDENT, token)+paramString;
        download(url, REQUEST_TYPE_REPORT_INCIDENT);
    }

    private void getAssetDetails() {

    }

	private void getLights() {

		String paramString = serializeParams();
		String assetUrl = String.format(SLO_URL_ASSETS, token)+paramString;
        String incidentUrl = String.format(SLO_URL_INCIDENTS, token)+paramString;

        // Both downloads start at once; the listener builds lights only when the later of the two
        // has arrived.
        download(assetUrl, REQUEST_TYPE_ASSETS);
        download(incidentUrl, REQUEST_TYPE_INCIDENTS);
	}
	
	/***** getters and setters *****/
	
	public int getRequestType() {
		return requestType;
	}
	
	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}
	
	public HashMap<String, String> getParams() {
		return params;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public SLORequestCompletionListener getCompletionListener() {
		return completionListener;
	}

	public void setCompletionListener(SLORequestCompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	/**
	 * Listener interface
	 *
	 */
	public interface SLORequestCompletionListener extends EventListener {
		public void onSuccess(ArrayList<Streetlight> streetlights, int requestType);
		public void onFailure(int requestType);
	}

    private final class SLODownloadListener implements AsyncHttpDownloadTask.AsyncHttpDownloadTaskListener {
        @Override
        public void onSuccess(ByteArrayOutputStream baos, int tag) {

            String responseString = baos.toString();

            if (tag == REQUEST_TYPE_TOKEN) {
                // strip the surrounding quotes and escape characters from the token
                responseString = responseString.substring(1, responseString.length()-1);
                responseString = responseString.replaceAll("\\\\", "");
                try {
                    // Encoded once here, so later URLs can insert it through %s unchanged.
                    token = URLEncoder.encode(responseString, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Token age is timed from receipt, and the pending request type then resumes the
                // same path send would have taken.
                expiryStartSeconds = System.currentTimeMillis()/1000;
                if (requestType == REQUEST_TYPE_ASSET_DETAILS) {
                    getAssetDetails();
                } else if (requestType == REQUEST_TYPE_REPORT_INCIDENT) {
                    reportIncident();
                } else {
                    getLights();
                }
                return;
            } else if (tag == REQUEST_TYPE_ASSET_DETAILS) {

            } else if (tag == REQUEST_TYPE_REPORT_INCIDENT) {
                // A report yields no lights, so the listener gets null.
                completionListener.onSuccess(null, requestType);
            } else {
                try {
                    if (tag == REQUEST_TYPE_ASSETS) {
                        // Each response fills its own array; a top-level value that is not an
                        // array fails the cast and is caught below as a failure.
                        assets = (JSONArray) new JSONTokener(responseString).nextValue();
                    } else if (tag == REQUEST_TYPE_INCIDENTS) {
                        incidents = (JSONArray) new JSONTokener(responseString).nextValue();
                    }

                    // both downloads must be complete before the lights can be built
                    if (assets != null && incidents != null) {

                        for (int i = 0; i < assets.length(); i++) {
                            JSONObject streetlightObj = assets.getJSONObject(i);
                            Streetlight streetlight = new Streetlight();

                            String assetId = streetlightObj.getString("id");
                            streetlight.setLightId(assetId);
                            // y is used as latitude and x as longitude.
                            streetlight.setCoordinate(new LatLng(streetlightObj.getDouble("y"), streetlightObj.getDouble("x")));
                            streetlight.setStatus(Streetlight.STATUS_WORKING);
                            streetlight.setPoleNumber(streetlightObj.getString("polenumber"));
                            // optInt gives 0 when orgid is absent, while a missing id, x, y or
                            // polenumber throws and fails the whole request.
                            streetlight.setOrgId(streetlightObj.optInt("orgid"));

                            streetlights.add(streetlight);

                            // The status is set to incident at the first incident whose assetID
                            // equals this light's id; with a assets and b incidents, this takes up
                            // to a times b comparisons.
                            for (int j = 0; j < incidents.length(); j++) {
                                JSONObject incidentObj = incidents.getJSONObject(j);
                                String incidentAssetId = incidentObj.getString("assetID");
                                if (incidentAssetId.equals(assetId)) {
                                    streetlight.setStatus(Streetlight.STATUS_INCIDENT);
                                    break;
                                }
                            }
                        }

                        completionListener.onSuccess(streetlights, requestType);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    completionListener.onFailure(requestType);
                } catch (Exception e) {
                    e.printStackTrace();
                    completionListener.onFailure(requestType);
                }
            }
        }
        @Override
        public void onFailure(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError error, int tag) {
            Log.e("ifactor", "SLORequest download error: "+error.getErrorMessage());
            // Any failed download, including the token download, reports failure with the overall
            // request type rather than the download's tag.
            completionListener.onFailure(requestType);
        }
    }
}
