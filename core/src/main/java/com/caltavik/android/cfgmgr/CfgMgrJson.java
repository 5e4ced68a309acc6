package com.caltavik.android.cfgmgr;

/**
 * Key names for the configuration JSON. Lookups match on the string value, so a value must equal
 * the field name in the data exactly. The Java constant name can be renamed without effect on
 * parsing.
 */
public final class CfgMgrJson {

	/* Version information */
	static public final String curVer = "curVer"; 	// Current Version
	static public final String minVer = "minVer";	// Minimum Version required for use
	static public final String upgrade = "upgrade";	// Message to use during upgrade (versions below minVer)
	static public final String pakVer = "pakVer";	// Version Number of package file
	static public final String displayMessage = "displayMessage";
	static public final String isActive = "isActive";
		
	/* Services/configuration information */
	static public final String configDate = "configDate"; 	// When the config was updated
	static public final String lastUpdate = "lastUpdate";  	// When the config was checked
	static public final String selfServiceURL = "selfServiceURL"; 
	static public final String disabledBelowVersion = "disabledBelowVersion";
	
	static public final String disabledFeatures = "disabledFeatures";
	static public final String addConfig = "addConfig";

	
	static public final String inactivityThresholdMinutes = "inactivityThresholdMinutes";
	static public final String webServiceTimeoutSeconds = "webServiceTimeoutSeconds"; // the timeout period (in seconds) for web service calls
	static public final String utilName = "utilName";	// Company name
	static public final String accountLogin = "accountLogin"; // Url for account login
	static public final String reportURL = "reportURL";	  // Url for report retrieval
	static public final String maintenance = "maintenance";	// Alert message for performing maintenance
	static public final String alertsURL = "alertsURL";
	static public final String svcAreas = "svcAreas";
	static public final String photoURL = "photoURL";
	static public final String payBill = "payBill";	  // Url for Payment
	static public final String viewBill = "viewBill";	  // Url for View Bill
	
	/*
	 * Map/mode related config variables
	 */
	static public final String mapping = "mapping"; 			// Base xml location
	static public final String defaultLat = "defaultLat"; 	// Default Latitude location
	static public final String defaultLng = "defaultLng";		// Default Longitude location
	static public final String mapZoom = "mapZoom";	   	// XML location for zoom level
	static public final String areaLocs = "areaLocs";		// XML Location for areaLocs (within configBlock xml)
	
	static public final String outURL = "outURL";
	static public final String sloURL = "sloURL";
	static public final String sumURL = "sumURL";
	
	static public final String fullContent = "fullContent";
	

	static public final String newsURL = "newsURL";
	static public final String facebookURL = "facebookURL";
	static public final String youtubeURL = "youtubeURL";
	static public final String twitterURL = "twitterURL";
	static public final String privacyURL = "privacyURL";
	static public final String safetyURL = "safetyURL";
	// Name of homeAlert dictionary element, that holds alert information
	static public final String homeAlert = "homeAlert";
	
	/*
	 * Outage status information.
	 */
	static public final String outageReporting = "outageReporting";		// Top level dictionary for outageReporting data
	static public final String outageStatus = "outageStatus"; 			// Outage status dictionary element within outageReporting
	
	// Alert dictionary within outageStatus
	static public final String bannerText = "bannerText";
	
	static public final String mapMaxZoom = "mapMaxZoom";
	static public final String mapZoomPad = "mapZoomPad";
	
	static public final String flurryAPIKey = "flurryAPIKey";

	static public final String payments = "payments";
	static public final String paymentURL = "paymentURL";
	
	static public final String photoOrder = "photoOrder";	
	static public final String ifcServiceURL = "ifcServiceURL";
	
	
}
