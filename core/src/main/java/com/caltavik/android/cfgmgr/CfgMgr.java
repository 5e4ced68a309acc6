/*
 * Holds the app's remote configuration as one shared instance and decides whether the app or a
 * feature needs an upgrade. Loading tries the cloud JSON first, then the copy cached in the
 * "settings" preferences, then the JSON bundled as a raw resource; each source goes through
 * parseConfig and then fillInstance, which copies present keys into public fields. A cloud config
 * that passes the date check is written back as the new cache. An optional "addConfig" block,
 * selected by a key stored in preferences, is applied on top of the base values and also supplies
 * per-feature disable rules that showDisabledFeaturePrompt turns into a dialog.
 */
package com.caltavik.android.cfgmgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CfgMgr
{
    /**
     * Default socket timeout used until a loaded config supplies webServiceTimeoutSeconds.
     */
    public int                  webServiceTimeoutSeconds            = 30;
    public static boolean       isProduction                        = false;
    
    public JSONObject 			addConfig;
    public JSONObject				photoOrder;
    /**
     * Stays -1 until a config containing inactivityThresholdMinutes is applied.
     */
    public int							inactivityThresholdMinutes 		= -1;
    
    private static final String AddConfig_Key               		= "AddConfig";
    private static final String LastConfigDate_Key          		= "LastConfigDate";
    private static final String CachedConfig_Key					= "CachedConfig";
    private static final String ConfigDateFormat 					= "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Ordered so that a lower value is more urgent; getAppUpdateType returns one of these.
     */
    public static final int		UPGRADE_REQUIRED 								= -2,
    													UPGRADE_AVAIL 									= -1, 
    													UPGRADE_NOTSET 									= 0, 
    													UPGRADE_NONE 										= 1;

    /**
     * Return values of compareVersionStrings, read as first version relative to second.
     */
    public static final int 		VERSION_LESSER 									= -1,
    													VERSION_EQUAL 									= 0,
    													VERSION_GREATER 								= 1;
    
    public static final boolean	IS_BB_SQUARE_SCREEN							= false;    
    public static final boolean	IS_BB10_BUILD		                    = false;
    
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300,000.
     */
    public static final int	REFRESH_INTERVAL		                    = 1000 * 60 * 5;
    
    /**
     * Built by setConfigDownloadURL; while it is null, loadConfig skips the network and falls back
     * to the cache.
     */
    protected static String 		configURL;
    public static String 			APP_VERSION,
    														OS_NAME,
    														DEVICE_NAME,
    														DEVICE_UUID;
    
    public String 							minimumVersion;
    public String 							currentVersion;
    public String 							installedVersion;
    protected static int 				appUpdateType 									= UPGRADE_NOTSET;
    /**
     * True while the config being parsed came from the cache or the bundled file, which stops
     * parseConfig from re-caching it.
     */
    private static boolean			useLocalConfig									= true;
    public static Map<String,String> flurryParams										= new HashMap<String, String>();
    public boolean    					flurryIsActive									= false;    
    public Date									lastConfigDate;
    
    // self service app vars
    public String utilityName, outageURL, summaryURL, reportURL, selfServiceURL, ifcServiceURL;
    public String photoURL, paymentURL, privacyURL, alertsURL, newsFeedURL, facebookURL, twitterURL, youtubeURL, safetyURL, sloURL, areaLocations, pakVer, orgId, sloUsername;
    public int defaultZoom, defaultZoomPad, maxZoom, sloZoom, sloDisplayThreshold; 
    public boolean isHomeAlertActive;
    public String homeAlertBanner, homeAlertContent, homeAlertLastUpdate, flurryAppKey;
		public LatLng sloCenter;  
    // singleton aspect of configuration manager 
    private static CfgMgr singleton = new CfgMgr();
    public static CfgMgr getInstance()
    {
    	// Always non-null after class initialization; the check only re-creates the instance if
    	// something has cleared it.
    	if (singleton == null)
			singleton = new CfgMgr();
    	return singleton;
    }
    
    public static boolean isHomeAlertActive()
    {
    	return singleton.isHomeAlertActive;
    }
    
    public static String getHomeAlertBanner()
    {
    	return singleton.homeAlertBanner;
    }
    
    public static String getHomeAlertContent()
    {
    	return singleton.homeAlertContent;
    }
    
    public static String getHomeAlertLastUpdated()
    {
    	return singleton.homeAlertLastUpdate;
    }    
    
    public static void setOrgId(String orgId)
    {
		singleton.orgId = orgId;
    }
    
    protected CfgMgr()
    {
        // These static device and app descriptors are filled once, when the singleton is built.
        OS_NAME = "Android " + Build.VERSION.RELEASE;
        DEVICE_NAME = Util.getDeviceName();
        DEVICE_UUID = Util.getUUIDForDevice().toString();
        
        final SharedPreferences settings = App.getContext().getSharedPreferences("settings", 0);
        SimpleDateFormat df = new SimpleDateFormat(ConfigDateFormat, Locale.US);    
        try {
			
			 isProduction = App.getContext().getResources().getBoolean( R.bool.is_production );
			 APP_VERSION = App.getContext().getPackageManager().getPackageInfo(App.PACKAGE_NAME, 0 ).versionName;
               Log.d("ifactor", "app version is " + APP_VERSION + ", should be " + App.getContext().getPackageManager().getPackageInfo(App.PACKAGE_NAME, 0 ).versionName ); 
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	    
        try
		{
			// The stored date is the configDate of the last cloud config that was cached; it seeds
			// the date check in parseConfig.
			String date = settings.getString(LastConfigDate_Key, null);
			if (date != null)
			{
				lastConfigDate = df.parse(date);			
			}
		} catch (ParseException e)
		{
			e.printStackTrace();
		}
    }
    
    public static void setAddConfigKeyValue(String newValue)
    {
    	final SharedPreferences settings = App.getContext().getSharedPreferences("settings", 0);
    	SharedPreferences.Editor e = settings.edit();
    	// An empty string is treated like null and removes the stored key, so loadAddConfig then
    	// finds no key.
    	if (newValue != null && newValue.length() != 0)
    		e.putString(AddConfig_Key, newValue);
    	else
    		e.remove(AddConfig_Key);
    	e.commit();
    }
 
    public static String getAddConfigKeyValue()
    {
    	final SharedPreferences settings = App.getContext().getSharedPreferences("settings", 0);
		return settings.getString(AddConfig_Key, null);
    }
    
    public static void setConfigDownloadURL(String baseURL)
    {
    	
    	// Class initialization builds the singleton, whose constructor sets isProduction from
    	// resources, before this body runs. For example, a base URL ending in "/" yields
    	// ".../config_android.json" in production and ".../config_android_test.json" otherwise.
    	if ( isProduction )
    		configURL = new String(baseURL + "config_android.json");
    	else
    		configURL = new String(baseURL + "config_android_test.json");
    	
    	Log.d("ifactor", "Setting config url to: " + configURL);
    	
    }    
 
    public static int getAppUpdateType()
    {
    	Log.d("ifactor", "app version is " + APP_VERSION );
    	// The minimum-version check runs second, so when both apply, UPGRADE_REQUIRED overrides
    	// UPGRADE_AVAIL; if neither applies, the previously stored value is returned.
    	if (compareVersionStrings(APP_VERSION, singleton.currentVersion) == VERSION_LESSER) {
    		appUpdateType = UPGRADE_AVAIL;
    		Log.d("ifactor", "app version: " + APP_VERSION + "\r\ncfg version: " + singleton.currentVersion + "\r\nupdate type: " + appUpdateType);
    	}
    	if (compareVersionStrings(APP_VERSION, singleton.minimumVersion) == VERSION_LESSER) {
    		appUpdateType = UPGRADE_REQUIRED;
    		Log.d("ifactor", "app version: " + APP_VERSION + "\r\ncfg version: " + singleton.minimumVersion + "\r\nupdate type: " + appUpdateType);
    	}
    	return appUpdateType;
    }
    
    public static int compareVersionStrings(String firstVer, String secondVer)
    {
	    int result = VERSION_LESSER;
	    int nIndex;
	    int nVers1;
	    int nVers2;
	    
	    // A null on either side is compared as "1.0".
	    if (secondVer == null) secondVer = "1.0";
	    if (firstVer == null) firstVer = "1.0";
	    
	    String[] vals1 = firstVer.split("\\.");
	    String[] vals2 = secondVer.split("\\.");
	    
	    // Advances past the leading dot-separated parts that are textually equal.
	    for (nIndex = 0; nIndex < vals1.length && nIndex < vals2.length && vals1[nIndex].equals(vals2[nIndex]); nIndex++);
	
	    // The first differing part is compared as an integer: "1.2.3" against "1.10" stops at
	    // index 1 and gives 2 < 10, so VERSION_LESSER. A non-numeric differing part makes
	    // Integer.parseInt throw NumberFormatException.
	    if (nIndex < vals1.length && nIndex < vals2.length) {
	        nVers1 = Integer.parseInt(vals1[nIndex]);
	        nVers2 = Integer.parseInt(vals2[nIndex]);
	        result = nVers1 < nVers2 ? VERSION_LESSER : ((nVers1 == nVers2) ? VERSION_EQUAL : VERSION_GREATER);
	    }
	    else {
	        // All shared parts matched, so the longer string counts as greater: "1.2" against
	        // "1.2.0" gives VERSION_LESSER, and "1.2" against "1.2" gives VERSION_EQUAL.
	        result = vals1.length < vals2.length ? VERSION_LESSER : ((vals1.length == vals2.length) ? VERSION_EQUAL : VERSION_GREATER);
	    }
	    
	    return result;
    }
    
    /**
     * Starts the asynchronous loading of configuration data.
     */
    public void loadConfigAsync()
    {
    	// The URL argument is not read by ConfigDownloader, which calls loadConfig on the
    	// singleton instead.
    	new ConfigDownloader().execute(configURL);
    }

    public void loadConfig()
    {
    	try {
			if (configURL == null)
			    throw new Exception("Configuration URL not set.");
				// Without sufficient coverage, no download is tried and the cached config is used.
				if (ConnectivityStatus.isCoverageSufficient(App.getContext()))
				{
				    // Cleared before parsing so that a successful cloud config may be written to
				    // the cache; the fallback loaders set it back to true.
				    useLocalConfig = false;
					JSONObject config;
					String configJSON = download(configURL);
					if (configJSON == null)
					    throw new JSONException("Unable to download cloud configuration from URL: " + configURL);
					
						Log.d("ifactor", "Cloud config download successful...");  
						JSONTokener parser = new JSONTokener(configJSON);
						config = (JSONObject)parser.nextValue();
						String curVer = "1.0";
						try {
							// A cloud config without curVer is treated as version 1.0.
							curVer = config.getString("curVer");
						}
						catch (JSONException je) {
							// assume 1.0
						}
						int compareVal = compareVersionStrings(APP_VERSION, curVer);
						// When the installed app is newer than the cloud's curVer, the cloud file
						// is ignored in favour of the bundled config.
						if (compareVal == VERSION_GREATER) {
							// app version greater than distributed version so assume pending hold on this version
							Log.d("ifactor", "Pending version detected!");
							loadLocalConfig();
						}
						else {
							parseConfig(config);
						}
				}
				else
				{
					loadCachedConfig();
				}
		} catch (JSONException je) {
            je.printStackTrace();
            // Any download, parse or missing-URL failure falls back to the cache, which itself
            // falls back to the bundled config.
            loadCachedConfig();	
         }
        catch (Exception e) {
            e.printStackTrace();
            loadCachedConfig();
        }
    }

    public void loadCachedConfig()
    {
    	final SharedPreferences settings = App.getContext().getSharedPreferences("settings", 0);
    	String cachedConfig = settings.getString(CachedConfig_Key, null);
       	JSONObject config;
    	// With nothing cached yet, for example on first launch without coverage, the bundled
    	// config is used.
    	if(cachedConfig == null) { Log.d("ifactor", "The cachedConfig is unavailable."); loadLocalConfig(); return;  }
    	
    	try {
    		useLocalConfig = true;
    		Log.d("ifactor", "Attempting to load cached config...");
    		JSONTokener parser = new JSONTokener(cachedConfig);
    		config = (JSONObject)parser.nextValue();
    		parseConfig(config);
    	} catch (JSONException e) {
    		Log.d("ifactor", "Load cachedConfig failed with execption:" + e.getMessage());
    		loadLocalConfig();
    	}
    }
    
    public void loadLocalConfig()
    {
    	// set flag that local config has been used (instead of cloud config)
    	useLocalConfig = true;
    	Resources r = App.getContext().getResources();
        try {
        	Log.d("ifactor", "Attempting to load local config...");
			InputStream is;
			// The bundled file matches the production or test choice made for the cloud URL.
			if (isProduction)
			    is = r.openRawResource(R.raw.config_android);
			else
			    is = r.openRawResource(R.raw.config_android_test);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Copies the resource one byte at a time; toString then decodes it with the platform
			// default charset.
			int i = is.read();	
			while(i != -1)
			{
				baos.write(i);
				i = is.read();
			}
			is.close();
			String configJSON = baos.toString();
			baos.close();
					
			JSONTokener parser = new JSONTokener(configJSON);
			JSONObject config = (JSONObject)parser.nextValue();
			parseConfig(config);
        }
        catch (IOException ie)
        {
        	// On a read or parse failure, the fields keep whatever values they already had.
        	Log.e("ifactor", "** Local configuration is corrupt or missing. Reinstall application **");
        }
        catch (JSONException je) {
        	Log.e("ifactor", "** Local configuration is corrupt or missing. Reinstall application **\n" + je.getMessage());
        }
    }
    
    public void loadAddConfig()
    {
    	final SharedPreferences settings = App.getContext().getSharedPreferences("settings", 0);
         String key = settings.getString(AddConfig_Key, null);
         loadAddConfig(key);
    }
    
    public void loadAddConfig(String key)
    {
    	  // Runs only after a config containing "addConfig" has been applied. The selected block
    	  // goes through fillInstance, so any keys it contains override the base values.
    	  if (key != null && addConfig != null) {
    		try {
    			Log.d("ifactor", "Loading addtional config ( " + key + " )...");
    			Log.d("ifactor", "add config is: " + addConfig);
    			JSONObject config = addConfig.getJSONObject(key);	
    			fillInstance(config);			
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public CfgMgrDisabledFeature getDisabledFeature(String featureKey)
    {
	  	  // Starts with both flags false, so the feature counts as enabled unless a rule below
	  	  // says otherwise.
	  	  CfgMgrDisabledFeature df = new CfgMgrDisabledFeature();
	  	  final SharedPreferences settings = App.getContext().getSharedPreferences("settings", 0);
	      String key = settings.getString(AddConfig_Key, null);
    	  if (addConfig != null) {
    			try {
    					// A missing stored key, a missing "disabledFeatures" block or a missing
    					// entry for featureKey throws, and the outer catch returns the enabled
    					// default.
    					JSONObject config = addConfig.getJSONObject(key);	
    					// get the disabled features config
    					JSONObject dfJO = config.getJSONObject("disabledFeatures");
    					// get the feature!  (if no exception is thrown, then a config exists for this feature)
    					JSONObject feature = dfJO.getJSONObject(featureKey);
    					// process the upgrade config
    					try {
	    					if (feature.has("upgrade")) {
		    					JSONObject ruJO = feature.getJSONObject("upgrade");
		    					df.setDisabledBelowVersion("0.0"); // reset to defaults
		    					df.setDisabledBelowVersion(new String(ruJO.getString("disabledBelowVersion")));
		      					// The feature is blocked when its threshold exceeds the installed
		      					// version: a threshold of "2.1" with app "2.0" gives
		      					// VERSION_GREATER, so an upgrade is required.
		      					if (compareVersionStrings(df.getDisabledBelowVersion(), APP_VERSION) == VERSION_GREATER) {
		      								df.setUpgradeRequired(true);
		      					}
		    					df.setUpgradeMsg(new String(ruJO.getString("displayMessage")));
	    					}
    					}
    					catch (Exception je) { Log.e("ifactor", "upgrade config is invalid."); }
    					
    					// process the maintenance config
    					try {
	    					if (feature.has("maintenance")) {
		    					JSONObject mJO = feature.getJSONObject("maintenance");
		    					df.setMaintMsg(mJO.getString("displayMessage"));
		    					// An empty displayMessage leaves the feature out of maintenance.
		    					df.setInMaintenance(df.getMaintMsg().length() > 0 ? true : false);
	    					}    						
    					}
    					catch (Exception je) { Log.e("ifactor", "maintenance config is invalid."); }
    					
    			} catch (Exception e) {
    				// no config for this feature; log and return the default (enabled) feature
    				Log.w("ifactor", e.getLocalizedMessage());
    			}
    	  }

    	  return df;
    }
    
    
    private void parseConfig(JSONObject config) {
		try {
			final SharedPreferences settings = App.getContext().getSharedPreferences("settings", 0);
	         
			SimpleDateFormat df = new SimpleDateFormat(ConfigDateFormat, Locale.US);
		    Date configDate = null;
		    // A config without configDate is still applied but is never cached. The first dated
		    // config seeds lastConfigDate, so it passes the >= check against itself.
		    if (config.has("configDate")) {
		    	configDate = df.parse(config.getString("configDate"));
		    	if (lastConfigDate == null) lastConfigDate = configDate;
		    }
		    // Only cloud configs dated the same as or later than the last cached one replace the
		    // cache; an older cloud config is still applied below.
		    if (!useLocalConfig && lastConfigDate != null && configDate != null && configDate.compareTo(lastConfigDate) >= 0) { 
		    	// only write as cached config if local config was NOT used (and date/time stamp validates);
		    	// a config without a date is applied but not cached
		    	lastConfigDate = configDate;
		    	Log.d("ifactor", "New configuration found! Writing to cache...");
		    	SharedPreferences.Editor	preferenceEditor = settings.edit();
		    	preferenceEditor.putString(LastConfigDate_Key, df.format(lastConfigDate));
		    	preferenceEditor.putString(CachedConfig_Key, config.toString());
		    	preferenceEditor.commit(); 
		    }
		    
		    // Fields are filled after the caching step, so a fillInstance failure leaves the cache
		    // already written.
		    fillInstance(config);
		    
		    // Applies the additional block selected by the stored key on top of the base values
		    // just filled.
		    if (this.addConfig != null) loadAddConfig();
		    
		} catch (Exception e) { Log.e("ifactor", e.toString()); }	
	}

	private void fillInstance(JSONObject config) throws JSONException {
		// Only keys present in the JSON overwrite fields; absent keys keep their earlier values,
		// so layered configs accumulate.
		if (config != null) {
			Log.d("ifactor", "config is: " + config);
			if (config.has("minVer")) { minimumVersion = new String(config.getString("minVer")); }
			if (config.has("curVer")) { currentVersion = new String(config.getString("curVer")); }
			if (config.has("utilName"))
			 {
				
				utilityName = new String(config.getString("utilName")); 
			 }
			if (config.has("outURL")) { outageURL = new String(config.getString("outURL")); }
			if (config.has("sumURL")) { summaryURL = new String(config.getString("sumURL")); }
			if (config.has("reportURL")) { reportURL = new String(config.getString("reportURL")); }
			if (config.has("selfServiceURL")) { selfServiceURL = new String(config.getString("selfServiceURL")); }
			if (config.has("ifcServiceURL")) { ifcServiceURL = new String(config.getString("ifcServiceURL")); }
			if (config.has("newsURL")) { newsFeedURL = new String(config.getString("newsURL")); }
			if (config.has("safetyURL")) { safetyURL = new String(config.getString("safetyURL")); }
			if (config.has("sloURL")) { sloURL = new String(config.getString("sloURL")); }
			if (config.has("inactivityThresholdMinutes")) { inactivityThresholdMinutes = config.getInt("inactivityThresholdMinutes"); }
			if (config.has("webServiceTimeoutSeconds")) { webServiceTimeoutSeconds = config.getInt("webServiceTimeoutSeconds"); }
			if (config.has("alertsURL")) { alertsURL = new String(config.getString("alertsURL")); }
			if (config.has("twitterURL")) { twitterURL = new String(config.getString("twitterURL")); }
			if (config.has("facebookURL")) { facebookURL = new String(config.getString("facebookURL")); }
			if (config.has("youtubeURL")) { youtubeURL = new String(config.getString("youtubeURL")); }
			if (config.has("privacyURL")) { privacyURL = new String(config.getString("privacyURL")); }
			if (config.has("photoURL")) { photoURL = new String(config.getString("photoURL")); }
			if (config.has("paymentURL")) { paymentURL = new String(config.getString("paymentURL")); }
			if (config.has("areaLocs"))  { areaLocations = new String(config.getString("areaLocs")); }
			if (config.has("mapZoom"))  { defaultZoom = config.getInt("mapZoom"); }
				// Values that are missing or not positive fall back to defaults: mapZoom 0 becomes
				// 4, mapZoomPad becomes 5 and mapMaxZoom becomes 13.
				if (defaultZoom <= 0) defaultZoom = 4;
			if (config.has("mapZoomPad"))  { defaultZoomPad = config.getInt("mapZoomPad"); }
				if (defaultZoomPad <= 0) defaultZoomPad = 5;
			if (config.has("mapMaxZoom"))  { maxZoom = config.getInt("mapMaxZoom"); }
				if (maxZoom <= 0) maxZoom = 13;
			if (config.has("pakVer"))  { pakVer = config.getString("pakVer"); }
			if (config.has("homeAlert")) {
				try {
					JSONObject haJO = config.getJSONObject("homeAlert");
					if (haJO.has("isActive")) isHomeAlertActive = haJO.getBoolean("isActive");
					homeAlertBanner = haJO.has("bannerText") ? new String(haJO.getString("bannerText")) : null;
					homeAlertContent = haJO.has("fullContent") ? new String(haJO.getString("fullContent")) : null;
					if (haJO.has("lastUpdate") ) {
						// lastUpdate is in epoch seconds; multiplying by 1000 converts it to the
						// milliseconds Date expects, and it is then formatted as a short US date.
						long milliEpoch = haJO.getLong("lastUpdate") * 1000;
						Date d1 = new Date(milliEpoch);
						SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
						homeAlertLastUpdate = sdf.format(d1);
					}
				}
				catch (Exception e) {
					// Any malformed part of homeAlert turns the alert off, but fields already set
					// inside the try keep their new values.
					isHomeAlertActive = false;
				}
			}
			if (config.has("photoOrder")) {
				this.photoOrder = config.getJSONObject("photoOrder");
			}
			if (config.has("flurryAPIKey")) {
				try {
					this.flurryAppKey =  new String(config.getString("flurryAPIKey"));
					flurryIsActive = true;
				} catch (Exception e) {
					flurryIsActive = false;
				}
			}
			
			if (config.has("addConfig")) {
				// Kept as raw JSON; loadAddConfig later picks one sub-object out of it by key.
				this.addConfig = config.getJSONObject("addConfig");
			}
		}
	}
	
    
    private String download(String url)
		{
			HttpParams params = new BasicHttpParams();
			// Five-second connect and read timeouts, separate from webServiceTimeoutSeconds.
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			HttpClient httpclient = new DefaultHttpClient(params);
			String responseString = null;
			try
			{
			    Log.d("ifactor", "Attempting to download cloud configuration... " + url);
			    HttpResponse response = httpclient.execute(new HttpGet(url));
			    
			    StatusLine statusLine = response.getStatusLine();
			    if (statusLine.getStatusCode() == HttpStatus.SC_OK)
			    {
			    	ByteArrayOutputStream out = new ByteArrayOutputStream();
			        response.getEntity().writeTo(out);
			        out.close();
			        responseString = out.toString();
			        
			    } else
			    {
			        // Closes the connection.
			        response.getEntity().getContent().close();
			        // A non-200 status is routed into the IOException handler, so the method
			        // returns null, which loadConfig treats as a failed download.
			        throw new IOException(statusLine.getReasonPhrase());
			    }
			} catch (ClientProtocolException e)
			{
				Log.e("ifactor", e.toString());
			} catch (IOException e)
			{
				Log.e("ifactor", e.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The client is created for each call and shut down afterwards, whether or not the
			// request succeeded.
			httpclient.getConnectionManager().shutdown();

			return responseString;
		}
    
        public class ConfigDownloader extends AsyncTask<String, Integer, String> 
        {
                @Override
                protected String doInBackground(String... url) 
                {
                	// Runs the whole load chain off the UI thread; the returned string carries no
                	// result.
                	CfgMgr.getInstance().loadConfig();
                        return "";
                }
                @Override
                protected void onPostExecute(String result)
                {
                        super.onPostExecute(result);
                }
        }
    
    public static void showDisabledFeaturePrompt(final Activity activity, final CfgMgrDisabledFeature df, final String altMessageName)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final Resources res = activity.getResources(); 
        final String packageName = activity.getPackageName();
        String msg;
        // An empty message means neither flag is set; the text then comes from the string resource
        // named altMessageName or, if that is missing, from the built-in sentence.
        if (df.getDisabledMsg().length() == 0) {
        	// getIdentifier returns 0 for an unknown name, and getString(0) then throws
        	// NotFoundException, which keeps the fallback text.
        	int id = res.getIdentifier(altMessageName, "string", packageName);
        	msg = "This feature is currently unavailable. We apologize for any inconvenience.";
        	try {
            	msg = activity.getString(id);
        	}
        	catch (Resources.NotFoundException e) {}
        }
        else {
        	msg = df.getDisabledMsg();
        }
        	builder.setMessage(msg).setCancelable(false);
        
        if (df.isUpgradeRequired()) {
            	builder.setPositiveButton("Update", new DialogInterface.OnClickListener()
            	{
                        public void onClick(DialogInterface dialog, int id)
                        {
                        			int identifier = res.getIdentifier("market_url", "string", packageName);
                        			String marketUrl;
                        			try {
                        				marketUrl = activity.getString(identifier);
                        				// The store link is the market_url resource with this
                        				// package name appended.
                        				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl + packageName));
                        				activity.startActivity(goToMarket);
                        			}
                        			catch (Resources.NotFoundException e) {
                        				return;
                        			}
                        			finally {
                        				// Runs even when market_url is missing and the catch
                        				// returns, so the activity is closed either way.
                        				activity.finish();
                        			}
                        }
                });
                builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                                dialog.cancel();
                        }
                });
    	}
    	else {
    			// A feature blocked only for maintenance gets a single dismiss button, labelled
    			// from btn_ok when that resource exists.
    			int id = res.getIdentifier("btn_ok", "string", packageName );
            String buttonTitle = "OK";
            try {
            	buttonTitle = activity.getString(id);
            }
            catch (Resources.NotFoundException e) {}
            builder.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                    }
            });
        }
        builder.setTitle("Disabled Feature");
        builder.create().show();
    }
}
