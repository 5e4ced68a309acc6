/*
 * Holds app-wide configuration as static fields loaded from Android resources by initialize, which
 * must run first, since until then the fields keep their declared defaults. initialize picks the
 * KML and summary URLs by mode (production, data-unavailable test or plain test), reads column
 * visibility and sort flags, zoom levels and refresh intervals, and derives one shared summary
 * column weight. getSummaryUrl builds summary request URLs and appends device analytics until both
 * summary URL kinds have been requested. Service-area outlines are parsed lazily from a raw
 * resource into GeoPoint arrays, and two helpers compare map points with restrictionBox or with
 * each other.
 */
package com.caltavik.android.core.tabs;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Settings {
	/**
	 * Determines if application is in the production or test mode. If this
	 * value is true, the application is in production mode, if it is false, the
	 * application is in test mode.
	 */
	public static boolean isProduction = false;
	/**
	 * Determines if we are using a site where we know the data is temporarily
	 * unavailable. 
	 */
	public static boolean isDataUnvailableMode = false;
	public static String APP_NAME = "Custom Name Utilities";
	public static String APP_VERSION = null;

	/**
	 * All three stay zero until initialize reads them from integer resources.
	 */
	private static int homeZoomLevel = 0;
	private static int homeZoomLevelLowDPI = 0;
	private static int maxZoomLevel = 0;
	private static String _kmlDataUrl;
	private static String _summaryUrl;
	private static String _defaultSummaryUrlParams;
	private static boolean _shouldRestrictPanning = false;
	/**
	 * Public and assigned outside this class; isMapPointOutsideRestrainBounds reads its first two
	 * entries.
	 */
	public static GeoPoint[] restrictionBox;

	/**
	 * Set by getSummaryUrl once a URL of the matching kind has been built; when both are true, the
	 * analytics query is no longer appended.
	 */
	private static boolean summaryUrl1AnalyticsUsed = false;
	private static boolean summaryUrl2AnalyticsUsed = false;
	private static boolean autoCalculateSummaryHdrWeights = true;
	private static boolean showZipCol = false;
	private static boolean showCountyCol = false;
	private static boolean showUtilityCol = false;
	private static boolean showStateCol = false;
	private static boolean showCustomersAffectedCol = false;
	private static boolean showCustomersServedCol = false;
	private static boolean showEtrCol = false;
	/**
	 * Share of width given to each visible optional summary column, set by
	 * calculateSummaryHeaderWeights or setSummaryHeaderWeight.
	 */
	private static float summaryHeaderWeight = 0;

	private static boolean sortZipCol = true;
	private static boolean sortCountyCol = true;
	private static boolean sortUtilityCol = true;
	private static boolean sortStateCol = true;
	private static boolean sortCustomersAfftectedCol = true;
	private static boolean sortCustomersServedCol = true;
	private static boolean sortErtCol = true;
	

	private static int _outageMapRefreshInterval;
	private static int _summaryRefreshInterval;

	private static boolean _showLastUpdatedTimestamp = false;
	/**
	 * Empty until setLastUpdatedTimestamp is called.
	 */
	private static String lastUpdatedTimestamp = "";
	private static boolean _showSummaryLastUpdatedTimestamp = false;
	
	/**
	 * Defines the list of service areas. It is loaded on first access.
	 */
	private static List<GeoPoint[]> serviceAreasList = null;

	public static final String OS_VERSION = Build.VERSION.RELEASE;
    public static final String DEVICE_MODEL = Build.MODEL;
	
	/**
	 * Built once at class load; URLEncoder form-encodes each value, so a model "Model X" gives
	 * "&device=Model+X". The string starts with '&', so it works as an extra query parameter only
	 * when the summary URL and its parameters already open a query.
	 */
	public static final String ANALYTICS_QUERY_STRING  = 
    "&osType=Android" + 
    "&osVersion="   + UTF8Encode(OS_VERSION) + 
    "&device="      + UTF8Encode(DEVICE_MODEL);
	
	public static final String SUMMARY_URL_PARAM_KEY = "summary_url_param_key";
	public static final String OUTAGE_URL_PARAM_KEY = "outage_url_param_key";
	public static final String SUMMARY_URL_ID_KEY = "summary_url_id_key";
	/**
	 * Identifiers passed to getSummaryUrl to record which summary URL kind has already sent
	 * analytics.
	 */
	public static final int SUMMARY1_URL = 1;
	public static final int SUMMARY2_URL = 2;
	
	/**
	 * Needs App's context to be available; production mode wins over data-unavailable mode when
	 * both resources are true.
	 */
	public static void initialize() {
		Resources r = App.getContext().getResources();
		isProduction = r.getBoolean(R.bool.is_production);
		isDataUnvailableMode = r.getBoolean(R.bool.is_data_unavailble_mode);
		APP_NAME = r.getString(R.string.app_name);

		autoCalculateSummaryHdrWeights = r.getBoolean(R.bool.summary_autoCalcHdrWeights);
		showZipCol = r.getBoolean(R.bool.showZipCol);
		showCountyCol = r.getBoolean(R.bool.showCountyCol);
		showStateCol = r.getBoolean(R.bool.showStateCol);
		showUtilityCol = r.getBoolean(R.bool.showUtilityCol);
		showCustomersAffectedCol = r.getBoolean(R.bool.showCustomersAffectedCol);
		showCustomersServedCol = r.getBoolean(R.bool.showCustomersServedCol);
		showEtrCol = r.getBoolean(R.bool.showEtrCol);
		
		sortZipCol = r.getBoolean(R.bool.sortZipCol);
		sortCountyCol = r.getBoolean(R.bool.sortCountyCol);
		sortStateCol = r.getBoolean(R.bool.sortStateCol);
		sortUtilityCol = r.getBoolean(R.bool.sortUtilityCol);
		sortCustomersAfftectedCol = r.getBoolean(R.bool.sortCustAfftectedCol);
		sortCustomersServedCol = r.getBoolean(R.bool.sortCustServedCol);
		sortErtCol = r.getBoolean(R.bool.sortEtrCol);

		_showLastUpdatedTimestamp = r.getBoolean(R.bool.showLastUpdatedTimestampOnOverlay);
		_showSummaryLastUpdatedTimestamp = r.getBoolean(R.bool.showSummaryLastUpdated);
		
		homeZoomLevel = r.getInteger(R.integer.home_zoom_level);
		homeZoomLevelLowDPI = r.getInteger(R.integer.home_zoom_level_low_dpi);
		if (homeZoomLevelLowDPI == 0)
			homeZoomLevelLowDPI = 7; // Default zoom for Low DPI phones not overridden 
		maxZoomLevel = r.getInteger(R.integer.max_zoom_level);
		
		// Must follow the reads of the show flags above, because the weight is computed from them.
		calculateSummaryHeaderWeights();
		
		_defaultSummaryUrlParams = r.getString(R.string.defaultSummaryUrlParams);
		
		if (isProduction) {
			// Load the production data urls
			_kmlDataUrl = r.getString(R.string.production_url_kml_map_data);
			_summaryUrl = r.getString(R.string.production_url_summary_data);

		} else if (isDataUnvailableMode) {
			_kmlDataUrl = r.getString(R.string.test_data_unavailable_url_kml_map_data);
			_summaryUrl = r.getString(R.string.test_data_unavailable_url_summary_data);
		}
		
		else {
			// Load the test mode data urls
			_kmlDataUrl = r.getString(R.string.test_url_kml_map_data);
			_summaryUrl = r.getString(R.string.test_url_summary_data);
		}
		
		_shouldRestrictPanning = r.getBoolean(R.bool.shouldRestictPanning);
		_outageMapRefreshInterval = r.getInteger(R.integer.outageRefreshInterval);
		_summaryRefreshInterval = r.getInteger(R.integer.summaryRefreshInterval);
	}

	private static void calculateSummaryHeaderWeights() {
		/*	Calculate the summary header weight by equally dividing all the optional summary fields. */
		int cnt = 0;
		cnt += showZipCol?1:0;
		cnt += showCountyCol?1:0;
		cnt += showStateCol?1:0;
		cnt += showUtilityCol?1:0;
		cnt += (showCustomersAffectedCol?1:0);
		cnt += (showCustomersServedCol?1:0);
		cnt += (showEtrCol?1:0);
		// Each visible column gets an equal share, e.g. four visible columns give 1.0f / 4 = 0.25.
		summaryHeaderWeight = 1.0f / cnt;
		
		if(!isProduction) 
			Log.i("appcore", "Calculated summary column weights: " + summaryHeaderWeight);
	}

	public static boolean showZipCol() {
		return showZipCol;
	}

	public static boolean showCountyCol() {
		return showCountyCol;
	}
	
	public static boolean showUtilityCol() {
		return showUtilityCol;
	}

	public static boolean showStateCol() {
		return showStateCol;
	}

	public static boolean showCustomersAffectedCol() {
		return showCustomersAffectedCol;
	}

	public static boolean showCustomersServedCol() {
		return showCustomersServedCol;
	}

	public static boolean showEtrCol() {
		return showEtrCol;
	}

	public static boolean sortZipCol() {
		return sortZipCol;
	}

	public static boolean sortCountyCol() {
		return sortCountyCol;
	}
	
	public static boolean sortStateCol() {
		return sortStateCol;
	}
	
	public static boolean sortUtilityCol() {
		return sortUtilityCol;
	}

	public static boolean sortCustomersAffectedCol() {
		return sortCustomersAfftectedCol;
	}

	public static boolean sortCustomersServedCol() {
		return sortCustomersServedCol;
	}

	public static boolean sortEtrCol() {
		return sortErtCol;
	}
	
	public static String getKmlDataUrl() {
		return _kmlDataUrl;
	}

	/**
	 * Uses urlParams when it is not null, otherwise the default from resources. The analytics
	 * check runs before the flags are updated, so a call with SUMMARY1_URL and then one with
	 * SUMMARY2_URL both get analytics, and only the third call does not. Any id other than 2 marks
	 * kind 1, so calls with unknown ids keep getting analytics until a SUMMARY2_URL call arrives.
	 */
	public static String getSummaryUrl(String urlParams, int summaryUrlIntentId) {
		String type;
		if (urlParams != null){
			type = urlParams;
		} else {
			type = _defaultSummaryUrlParams;
		}
		
		/* Append analytics parameters to the URL query string until both summary urls have used them */
		String analyticsQueryString = "";
		if(!(summaryUrl1AnalyticsUsed && summaryUrl2AnalyticsUsed)) {
			analyticsQueryString = ANALYTICS_QUERY_STRING;
		}
		
		//Which flavor summary url is using analytics
		switch(summaryUrlIntentId) {
			case SUMMARY1_URL: {
				summaryUrl1AnalyticsUsed = true;
				break;
			}
			case SUMMARY2_URL: {
				summaryUrl2AnalyticsUsed = true;
				break;
			}
			default: {
				summaryUrl1AnalyticsUsed = true;
			}
		}
		return _summaryUrl + type + analyticsQueryString;
	}

	public static int getOutageMapRefreshInterval() {
		return _outageMapRefreshInterval;
	}

	public static int getSummaryRefreshInterval() {
		return _summaryRefreshInterval;
	}
	
	/**
	 * Falls back to an already form-encoded constant if the runtime rejects the charset name.
	 */
	private static String UTF8Encode(String s) {
		try {
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return "Android+Device";
		}
	}
	
	public static float getSummaryHeaderWeight() {
		return summaryHeaderWeight;
	}

	/**
	 * Overrides the calculated weight until initialize runs again.
	 */
	public static void setSummaryHeaderWeight(float newWeight) {
		summaryHeaderWeight = newWeight;
	}

	public static int getHomeZoomLevel() {
		return homeZoomLevel;
	}
	
	public static int getHomeZoomLevelLowDPI() {
		return homeZoomLevelLowDPI;
	}
	
	/**
	 * Overrides the resource value until initialize runs again.
	 */
	public static void setHomeZoomLevel(int newLevel) {
		homeZoomLevel = newLevel;
	}
	
	public static int getMaxZoomLevel() {
		return maxZoomLevel;
	}

    /*
     * The following methods relate to the service area. Basically, it stores the outline
     * for the service area which is displayed to the user.
     */
    public static final int mapLatIndex = 1;
    /**
     * Each service-area line gives longitude first and latitude second, separated by commas; these
     * indices pick them out.
     */
    public static final int mapLngIndex = 0;
    
    /**
     * Performs the initialization of the service areas.
     */
	protected static void initializeServiceAreas() {
	
		try {
			// Reuses the existing list when there is one, so callers holding it see it emptied and
			// then refilled.
			if(serviceAreasList == null)
				serviceAreasList = new ArrayList<GeoPoint[]>();
			else
				serviceAreasList.clear();
			
			Resources r = App.getContext().getResources();

			/* Load service_areas from raw resources as a byte array */
			InputStream is = r.openRawResource(R.raw.service_areas);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Copies the resource into memory one byte at a time.
			int i = is.read();
			while (i != -1) {
				baos.write(i);
				i = is.read();
			}
			is.close();

			// Areas are separated by a blank line and points by single newlines; the bytes are
			// decoded with the platform default charset.
			String[] serviceAreas = baos.toString().split("\n\n");
			baos.close();
			for (String sa : serviceAreas) {
				String[] saCoords = sa.split("\n");
				GeoPoint[] geoPoints = new GeoPoint[saCoords.length];

				/* Parse out coordinates */
				for (int j = 0; j < saCoords.length; j++) {
					String[] points = saCoords[j].split(",");
					try {
						// Degrees are scaled to microdegrees and truncated toward zero, e.g. the
						// line "-84.5,39.25" gives latitude 39250000 and longitude -84500000.
						geoPoints[j] = new GeoPoint(
								(int) (Double.parseDouble(points[mapLatIndex]) * 1000000),
								(int) (Double.parseDouble(points[mapLngIndex]) * 1000000));
					} catch (NumberFormatException nfe) {
						// Unparsable coordinates leave this point empty
					}
				}

				// Each array has one slot per input line, including lines whose coordinates failed
				// to parse.
				serviceAreasList.add(geoPoints);
			}

		} catch (IOException ioe) {
			// Service areas stay as loaded so far
		}
	}
	
	/**
	 * Loads on the first call only; because the list is created before reading starts, a failed
	 * read leaves a non-null partial list that later calls return without retrying.
	 */
	public static List<GeoPoint[]> getGeoPointsList() {
		if(serviceAreasList == null)
			initializeServiceAreas();
		
		return serviceAreasList;
	}

	public static boolean useAutoCalculateSummaryHdrWeights() {
		return autoCalculateSummaryHdrWeights;
	}

	public static String getLastUpdatedTimestamp() {
		return lastUpdatedTimestamp;
	}

	public static void setLastUpdatedTimestamp(String lastUpdatedTimestamp) {
		Settings.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}
	
	public static boolean showLastUpdatedTimestamp() {
		return _showLastUpdatedTimestamp;
	}
	
	public static boolean showSummaryLastUpdatedTimestamp() {
		return _showSummaryLastUpdatedTimestamp;
	}

	/*
	 * Defines the area allowed for the panning. The user will not be allowed to pan beyond
	 * the limits indicated by the box.
	 */
	
	public static boolean shouldRestrictPanning() {
		return _shouldRestrictPanning;
	}

	public static boolean isMapPointOutsideRestrainBounds(GeoPoint mapCenter) {
		// Index 0 of restrictionBox gives the upper longitude and latitude limits and index 1 the
		// lower ones; a point exactly on a limit counts as inside.
		return (mapCenter.getLongitudeE6() > restrictionBox[0].getLongitudeE6())
				|| (mapCenter.getLongitudeE6() < restrictionBox[1].getLongitudeE6())
				|| (mapCenter.getLatitudeE6() > restrictionBox[0].getLatitudeE6())
				|| (mapCenter.getLatitudeE6() < restrictionBox[1].getLatitudeE6());
	}
	
	public static boolean areMapPointsSame(GeoPoint mapCenter1, GeoPoint mapCenter2) {
		// Compares exact microdegree values, so points one microdegree apart are not the same.
		return (mapCenter1.getLatitudeE6() == mapCenter2.getLatitudeE6()) &&
			(mapCenter1.getLongitudeE6() == mapCenter2.getLongitudeE6());
	}
}
