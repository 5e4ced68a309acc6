/*
 * Displays outages on a Google map: a background task fetches them as KML for the visible bounding
 * box and zoom, and each one becomes a marker in a balloon overlay drawn over blue service-area
 * outlines. A layout listener registered in onResume adds the outlines and the marker overlay once
 * the map has a size, then starts the first load. The refresh timer, drags of more than 0.1
 * degrees, configuration changes, tab switches, searches and location fixes all lead to
 * loadOutagesAtPoint, which cancels any running load before starting a new one. The two tabs flip
 * useAdditionalKMLURLParam, which changes both the query URL and the legend layout. The outages
 * and outageOverlayItems fields are filled on the task's worker thread and handed to the overlay
 * on the UI thread when the task finishes.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.MapDetails;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.model.Outage;
import com.caltavik.android.core.tabs.service.OutageService;
import com.caltavik.android.core.tabs.service.geocoding.Geocoder;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;
import com.caltavik.android.core.tabs.widgets.BalloonItemizedOverlay;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;
import com.caltavik.android.core.tabs.widgets.ZoomLimitedMapView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Acts as its own click listener for the title-bar tabs and the map buttons; subclasses can swap
 * or detach that listener through setOnClickListeners.
 */
public class OutageMapActivity extends MapActivity implements OnClickListener {
    
    /**
     * Appended to the KML query only while the right-hand (planned) tab is selected.
     */
    private static final String KML_ADDITIONAL_URL_PARAM = "&planned=1";
    
    /**
     * Ids passed to showDialog, onCreateDialog and dismissDialog, so each must stay unique among
     * this activity's managed dialogs.
     */
    private static final int DIALOG_GPS = 1;
    private static final int DIALOG_SEARCH = 2;

    /**
     * Item ids for the options menu, which onPrepareOptionsMenu rebuilds every time the menu
     * opens.
     */
    private static final int MENU_ITEM_SUMMARY = Menu.NONE+0;
    private static final int MENU_ITEM_MYLOCATION = Menu.NONE+1;
    private static final int MENU_ITEM_SERVICE_AREA = Menu.NONE+2;
    private static final int MENU_ITEM_INFO = Menu.NONE+3;

    
    /**
     * Messages below are shown through showToast as long, centered toasts.
     */
    private static final String MSG_GEOCODER_ERROR = "Error reading geocoder data. Please try your search again.";
    private static final String MSG_NO_NETWORK = "We could not establish a network connection. Please ensure you are connected to the Internet and try again.";
    private static final String MSG_LOCATION_NOT_FOUND = "We could not find that location. Please try another.";
    private static final String MSG_SEARCH_OUTSIDE_SERVICE_AREA = "The location found is outside the utility service area. Please try a different location or add more details to your search query.";
    private static final String MSG_GPS_LOCATION_OUTSIDE_SERVICE_AREA = "Your location is outside the utility service area.";
    private static final String MSG_GPS_UNAVAILABLE = "The GPS provider is temporarily unavailable. Please try again later.";
    private static final String MSG_GPS_DISABLED = "Location services are disabled. Please enable them in your device's settings.";
    private static final String MSG_GPS_WAIT = "Please wait while we obtain your location. This could take up to several minutes.";
    private static final String MSG_DATA_UNAVAILABLE = "Map outage data is currently unavailable. Please try again in a few minutes.";

    protected MapDetails mapDetails;
    protected MapController mapController;
    protected ZoomLimitedMapView mapView;
    private LoadOutagesTask loadOutagesTask;
    
    /**
     * Last list returned by a successful download; a failed download leaves the previous list in
     * place, so it is null only until the first success.
     */
    private Vector<Outage> outages;
    /**
     * The map view's own overlay list, taken in initializeMapView; adding or removing here changes
     * what the map draws.
     */
    private List<Overlay> listOfOverlays;
    private LinearLayout legendLayout;
    /**
     * Screen density, used to pick the home zoom on low-density screens and the marker icon bounds
     * in getRemoteImage.
     */
    private int densityDPI;
    /**
     * A new Timer is made on every onResume and cancelled in onPause, because a cancelled Timer
     * cannot be scheduled again.
     */
    private Timer timer;
    
    /**
     * String resource compared against each outage's image URL to choose the balloon title.
     */
    private String multi_out_image;
    
    /**
     * Stays null until the first layout pass after onResume creates it, and the same null check
     * also decides whether the service-area outlines are added.
     */
    private OutageOverlay outageOverlay;
    /**
     * True until the first load task finishes or is cancelled; while true, loads show a blocking
     * progress dialog and add the analytics query string.
     */
    private boolean firstLoad = true;
    private GeoPoint homeCenterPoint;
    /**
     * Tracks whether the GPS wait dialog is showing, so dismissDialog is only called for a dialog
     * that is up.
     */
    private boolean gpsDialogDisplayed = false;
    /**
     * Rebuilt on the load task's worker thread and handed to outageOverlay in onPostExecute; the
     * overlay copies the items, so clearing this list later does not remove markers already shown.
     */
    private List<OverlayItem> outageOverlayItems = new ArrayList<OverlayItem>();
    /**
     * Last toast shown; showToast uses it to avoid stacking a new toast on one that is still
     * visible.
     */
    private Toast toast;
    private LocationManager mlocManager;
    private LocationListener mlocListener;
    /**
     * Map center in degrees at the last load or large drag; OutageOverlay compares new centers
     * against these two values.
     */
    double oldCenterLatitude = 0.0;
    double oldCenterLongitude = 0.0;
    /**
     * Icons keyed by URL path only, so URLs that differ just in host or query share one cached
     * Drawable.
     */
    private final HashMap<String, Drawable> iconCache = new HashMap<String, Drawable>();
    
    /** Set to true when the Planned KML param should be added to the KML URL*/
    private boolean useAdditionalKMLURLParam = false;
    

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared title-bar layout holds a stub that is filled with the outage title bar before
        // any tab views are looked up.
        setContentView(R.layout.titlebar);
        final ViewStub titleBar = (ViewStub) findViewById(R.id.titlebar_stub);
        titleBar.setLayoutResource(R.layout.titlebar_stub_outages);
        titleBar.inflate();
        
        // The left tab (outages without the planned parameter) starts selected, matching
        // useAdditionalKMLURLParam being false.
        ImageView btn = (ImageView) findViewById(R.id.leftTab);
        btn.setSelected(true);
        btn = (ImageView) findViewById(R.id.rightTab);
        btn.setSelected(false);
        
        // Whatever the content area held is replaced by the map layout, so R.id.map and the legend
        // exist only after this inflate.
        RelativeLayout content =(RelativeLayout) findViewById(R.id.content_RelativeLayout);
        content.removeAllViews();
        View.inflate(this, R.layout.mapview, content); 

        multi_out_image = getString(R.string.multi_out_image);
        
        // MapDetails supplies the home point and zoom limits used throughout; the home point is
        // kept for goToDefaultLocation.
        this.mapDetails = new MapDetails(this);
        this.homeCenterPoint = mapDetails.getHomeGeoPoint();

        this.legendLayout = (LinearLayout) findViewById(R.id.legendlayout);
        
        // One listener instance serves every location request, so endLocationUpdates can always
        // remove it.
        this.mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new MyLocationListener();
        
        this.mapView = (ZoomLimitedMapView) findViewById(R.id.map);
        
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        densityDPI = metrics.densityDpi;
        
        // firstLoad is always true for a new instance, so any low-density screen gets the low-DPI
        // home zoom before the map is set up.
        if (firstLoad && densityDPI == DisplayMetrics.DENSITY_LOW) {
            // The low-DPI level is written to Settings first and then copied into MapDetails, and
            // the map view resets its zoom levels, all before initializeMapView reads the home
            // zoom.
            Settings.setHomeZoomLevel(Settings.getHomeZoomLevelLowDPI());
            mapDetails.setHomeZoomLevel(Settings.getHomeZoomLevel());
            mapView.resetZoomLevels();
        }
        
        // Must come after the density adjustment, since it applies mapDetails' home zoom and
        // caches the overlay list used by the layout listener.
        this.initializeMapView(this.mapDetails);
        this.initializeOnClickListeners();
    }
    

    /**
     * Initialize analytics tracking
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
    }

    /**
     * End analytics tracking
     */
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    protected void initializeOnClickListeners() {
        this.setOnClickListeners(this);
    }

    /**
     * Passing null, as removeOnClickListeners does, detaches all nine buttons at once.
     */
    protected void setOnClickListeners(OnClickListener listener) {
        findViewById(R.id.leftTab).setOnClickListener(listener);
        findViewById(R.id.rightTab).setOnClickListener(listener);
        findViewById(R.id.outages_showSummaryBtn).setOnClickListener(listener);
        findViewById(R.id.outages_searchBtn).setOnClickListener(listener);
        findViewById(R.id.outages_showDefaultZoomHome).setOnClickListener(listener);
        findViewById(R.id.outages_showLegendBtn).setOnClickListener(listener);
        findViewById(R.id.outages_showLocationBtn).setOnClickListener(listener);
        findViewById(R.id.zoomin).setOnClickListener(listener);
        findViewById(R.id.zoomout).setOnClickListener(listener);
    }

    protected void removeOnClickListeners() {
        this.setOnClickListeners(null);
    }

    @Override
    protected void onResume() {
        // Setup waits for a layout pass because the projection, width and height are only
        // meaningful once the map view has been measured.
        ViewTreeObserver vto = mapView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
             public void onGlobalLayout() 
             { // The service-area outlines are added once, before the outage overlay exists.
               if (outageOverlay == null) getServiceAreas();

                // The restriction box reaches half a screen beyond each edge. For a 480x800 view,
                // southwest is read at pixel (-240, 1200) and northeast at (720, -400), and the
                // pair is stored as {northEast, southWest}.
                if (Settings.shouldRestrictPanning()) {
                   Projection proj = mapView.getProjection();
                   int xlen = mapView.getWidth();
                   int ylen = mapView.getHeight();
                   GeoPoint southWest = proj.fromPixels(0 - xlen/2, ylen + ylen/2);
                   GeoPoint northEast = proj.fromPixels(xlen + xlen/2, 0 - ylen/2);
                   Settings.restrictionBox = new GeoPoint[]{northEast,southWest};                 
                }
                
                if(outageOverlay == null) {
                    outageOverlay = new OutageOverlay(getResources().getDrawable(R.drawable.transparent_4040), mapView);
                    listOfOverlays.add(outageOverlay);
                }
                // Each resume triggers a fresh load for the current view once layout is done.
                reloadOutages();
                // The listener removes itself, so each registration from onResume runs the
                // restriction box and load setup once; the outlines and overlay are added only on
                // the first.
                mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
             }
         });
 
        // The timer starts here, so its first refresh comes one interval after resuming.
        this.scheduleTimer();

        super.onResume();
    }

    @Override
    protected void onPause() {

        // Stopping both the timer and location updates keeps neither from touching the map while
        // the activity is not in front.
        this.cancelTimer();
        
        this.endLocationUpdates(mlocListener);
        
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change alters the map's size and projection, so the pixel-based outlines
        // must be rebuilt and outages reloaded.
        super.onConfigurationChanged(newConfig);
        this.userZoomed();
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Clearing first keeps the four items from being added again each time the menu opens.
        menu.clear();
        menu.add(0, MENU_ITEM_SUMMARY, 0, "View Outage Summary")
        .setIcon(android.R.drawable.ic_menu_agenda);
        menu.add(0, MENU_ITEM_MYLOCATION, 0, "Show My Location")
        .setIcon(android.R.drawable.ic_menu_mylocation);
        menu.add(0, MENU_ITEM_SERVICE_AREA, 0, "Back to Service Area")
        .setIcon(android.R.drawable.ic_menu_compass);
        menu.add(0, MENU_ITEM_INFO, 0, "Information")
        .setIcon(android.R.drawable.ic_menu_info_details);
        return true;
    }
    
    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every id, including ones not listed here.
        switch (item.getItemId()) {
            case MENU_ITEM_SUMMARY:
                this.startNewActivity(OutageSummaryActivity.class);
                break;
            case MENU_ITEM_MYLOCATION:
                this.beginLocationUpdates();
                break;
            case MENU_ITEM_SERVICE_AREA:
                this.goToDefaultLocation();
                break;
            case MENU_ITEM_INFO:
                this.startNewActivity(ContactUsActivity.class);
                break;
        }
        return true;
    }
    
    
    @Override
    public boolean onSearchRequested() {
        this.showSearchDialog();
        
        return true;
    }


    /**
     * Managed dialogs are created once per id and then reused, so the search EditText and its
     * listeners persist between showings; that is why the text is cleared after each search and on
     * cancel.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        
            // Dialog for obtaining GPS location
            case DIALOG_GPS:
                // Not cancelable with Back; only the Cancel button stops the location request.
                AlertDialog.Builder builderGPS = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(OutageMapActivity.MSG_GPS_WAIT)
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        OutageMapActivity.this.endLocationUpdates(mlocListener);
                    }
                });
                dialog = builderGPS.create();
                break;
                
            case DIALOG_SEARCH:
                final EditText input = new EditText(this);
                input.setSingleLine(true);
                input.setImeOptions(EditorInfo.IME_ACTION_GO);
                input.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            // Enter closes the search dialog even when the field is empty. An
                            // empty query is simply not searched.
                            OutageMapActivity.this.dismissDialog(DIALOG_SEARCH);
                            // Returns true only when a search was started; otherwise false leaves
                            // the key event to normal handling.
                            if (input.getText().length() > 0) {
                                OutageMapActivity.this.searchForLocation(input.getText().toString());
                                input.setText("");
                                return true;
                            }
                        }
                        return false;
                    }
                });
                
                // Creates an alert dialog; the actual work is done when the User responds.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage("Please enter a location in Ontario:")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Same path as pressing Enter: close the dialog, search only when text is
                    // present, then clear the field.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        OutageMapActivity.this.dismissDialog(DIALOG_SEARCH);
                        if (input.getText().length() > 0) {
                            OutageMapActivity.this.searchForLocation(input.getText().toString());
                            input.setText("");
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                        input.setText("");
                    }
                });
                
                dialog = builder.create();
                // always show the keyboard with the search dialog
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                break;
                
            default:
                // Any other id yields no dialog.
                dialog = null;
            
        }

        return dialog;
    }
    
    
    /**
     * onClick method handles clicks on items.
     */
    public void onClick(View view) {

      final int viewId = view.getId();
      
      // The right tab switches to planned outages; the left tab below switches back, mirroring
      // every step.
      if (viewId == R.id.rightTab) {
          
          ImageView btn = (ImageView) view;
          
          // Clicks on the tab that is already selected do nothing.
          if (!btn.isSelected()) {
              this.hideLegend();
              // This progress dialog is dismissed in onPostExecute of the load that follows.
              ProgressDialog.show(this, "", "");
              // The flag must be set before reloadOutages, because the task reads it in
              // doInBackground when building the URL.
              useAdditionalKMLURLParam = true;
              this.reloadOutages();
              // Empties the overlay at once so the other tab's markers are not shown while the new
              // load runs.
              outageOverlay.addOverlayItems(new ArrayList<OverlayItem>());
              btn.setSelected(true);
              
              Drawable btnDrawable = getResources().getDrawable(R.drawable.tab_planned_on);
              btn.setImageDrawable(btnDrawable);
              
              btn = (ImageView) findViewById(R.id.leftTab);
              btn.setSelected(false);
              btnDrawable = getResources().getDrawable(R.drawable.tab_unplanned_off);
              btn.setImageDrawable(btnDrawable);
              
              // The summary button is hidden for planned outages and shown again on the left tab.
              btn = (ImageView) findViewById(R.id.outages_showSummaryBtn);
              btn.setVisibility(View.INVISIBLE);
              
          }   
      }
      else if (viewId == R.id.leftTab) {
          
          ImageView btn = (ImageView) view;
          
          if (!btn.isSelected()) {
              this.hideLegend();
              ProgressDialog.show(this, "", "");
              useAdditionalKMLURLParam = false;
              this.reloadOutages();
              outageOverlay.addOverlayItems(new ArrayList<OverlayItem>());
              btn.setSelected(true);
              
              Drawable btnDrawable = getResources().getDrawable(R.drawable.tab_unplanned_on);
              btn.setImageDrawable(btnDrawable);
              
              btn = (ImageView) findViewById(R.id.rightTab);
              btn.setSelected(false);
              btnDrawable = getResources().getDrawable(R.drawable.tab_planned_off);
              btn.setImageDrawable(btnDrawable);
              btn = (ImageView) findViewById(R.id.outages_showSummaryBtn);
              btn.setVisibility(View.VISIBLE);
          }     
      }
      else if (viewId == R.id.outages_showSummaryBtn) {
          this.startNewActivity(OutageSummaryActivity.class);
      }

      else if (viewId == R.id.outages_searchBtn) {
          this.showSearchDialog();
      }

  
     else  if (viewId == R.id.outages_showDefaultZoomHome) {
          this.goToDefaultLocation();
      }

      else if (viewId == R.id.outages_showLegendBtn) {
          this.toggleLegend();
      }

      else if (viewId == R.id.outages_showLocationBtn) {
          this.beginLocationUpdates();
      }
     
      else if (viewId == R.id.zoomin) {
          // Zoom buttons only act inside MapDetails' limits; with a maximum of 18 and the map at
          // 18, zoom in does nothing.
          this.hideInfoBalloons();
          final int zoomLevel = this.mapDetails.getMaxZoomLevel();
            if (zoomLevel > this.mapView.getZoomLevel()) {
                this.mapController.zoomIn();
            }
        
      }

      else if (viewId == R.id.zoomout) {
          this.hideInfoBalloons();
          final int zoomLevel = this.mapDetails.getMinZoomLevel();
          if (zoomLevel < this.mapView.getZoomLevel()) {
              this.mapController.zoomOut();
          }
      }
    }
    
    
    /**
     * The interval is in milliseconds, as the log line's division shows: 300000 logs as 5 minutes.
     * Zero or less means no automatic refresh.
     */
    private void scheduleTimer() {
        // schedule timer to refresh the outages
        final int updateFrequency = Settings.getOutageMapRefreshInterval();
        if (updateFrequency > 0) {
            if(!Settings.isProduction) Log.i(Settings.APP_NAME, "Scheduled auto refresh timer for every " + (updateFrequency/60/1000) + " minutes");

            timer = new Timer();

            timer.schedule(new TimerTask() {
                public void run() {
                    // Runs on the Timer's own thread, so the reload is passed to the UI thread,
                    // where an AsyncTask must be started.
                    OutageMapActivity.this.scheduledReload();
                }
            }, updateFrequency, updateFrequency);
        }
    }
    
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            if(!Settings.isProduction) Log.i(Settings.APP_NAME, "Cancelled auto refresh timer");
        }
    }
    
    private void scheduledReload() {
        runOnUiThread(new Runnable() {
            public void run() {
                OutageMapActivity.this.reloadOutages();
            } 
        });
    }
    
    /**
     * One outline overlay is added per polygon in Settings' list, each keeping its own path.
     */
    private void getServiceAreas() {

        List<GeoPoint[]> serviceAreas = Settings.getGeoPointsList();
        for (GeoPoint[] serviceArea : serviceAreas) {
            listOfOverlays.add(new ServiceAreaOverlay(serviceArea));
        }
    }

    /**
     * Built-in zoom controls are turned off because the layout's zoomin and zoomout buttons handle
     * zoom within MapDetails' limits.
     */
    private void initializeMapView(MapDetails mapDetails) {
        this.mapView.setBuiltInZoomControls(false);
        this.mapController = this.mapView.getController();
        this.mapController.setZoom(mapDetails.getHomeZoomLevel());
        this.mapController.setCenter(mapDetails.getHomeGeoPoint());
        this.listOfOverlays = this.mapView.getOverlays();
    }
    
    /**
     * Returns {bottom-right, top-left}, each as "lng,lat" in degrees. For example, a latitude of
     * 45123456 E6 becomes 45.123456.
     */
    private String[] getMapCornerPoints() {
        final GeoPoint botRight = this.mapView.getProjection().fromPixels(
            this.mapView.getWidth(), 
            this.mapView.getHeight());
        double lat = botRight.getLatitudeE6() / 1E6;
        double lng = botRight.getLongitudeE6() / 1E6;
        final String botRightString = lng + "," + lat;
        
        final GeoPoint topLeft = this.mapView.getProjection().fromPixels(0, 0);
        lat = topLeft.getLatitudeE6() / 1E6;
        lng = topLeft.getLongitudeE6() / 1E6;
        final String topLeftString = lng + "," + lat;

        // Bottom-right comes first, and the load task places the two strings in that order in the
        // bbox parameter.
        return new String[]{botRightString, topLeftString};
    }

    /**
     * The home zoom is applied at once, but the reload waits until the pan animation ends, so the
     * bounding box is that of the final view.
     */
    public void goToDefaultLocation() {
        this.hideLegend();
        this.mapController.setZoom(this.mapDetails.getHomeZoomLevel());

        this.goToLocation(this.homeCenterPoint, new Runnable() {
            public void run() {
                OutageMapActivity.this.reloadOutages();
            }
        });
    }

    protected void goToLocation(GeoPoint point, Runnable runnable) {
        // The runnable runs after the animation reaches the point.
        this.mapController.animateTo(point, runnable);
    }

    
    /**
     * Required by MapActivity; this map never shows a route.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Runs on the load task's worker thread. A null or empty list leaves the items empty, so the
     * next onPostExecute clears every marker.
     */
    private void addOutagesToMap() {
        outageOverlayItems.clear();
        
        if (outages == null || outages.size() == 0) {
            if(!Settings.isProduction) Log.d(Settings.APP_NAME, "No outages to display");
        } else {
            Log.i(Settings.APP_NAME, "adding " + outages.size() + " outages to map");
            for (Outage outage : outages) {
               
                addOutageToMap(outage);
            }
        }
    }

    private void addOutageToMap(Outage outage) {
        // get the drawable representing the image url associated with this outage
        String imageUrl = outage.getImageURL();
        
        // The image is downloaded only when the outage has no Drawable yet; the result is stored
        // on the outage and also cached by URL path.
        if (outage.getImageDrawable() == null && imageUrl != null && imageUrl.length() > 0) {
          
                try {
                    URL url = new URL(outage.getImageURL());
                    Drawable d = this.getRemoteImage(url);
                    outage.setImageDrawable(d);
                } catch (Exception e) {
                    if(!Settings.isProduction) Log.e(Settings.APP_NAME, "Error downloading image.", e);
                }
                
        } else {
            if(!Settings.isProduction) Log.e(Settings.APP_NAME, "bad outage image url: " + imageUrl);
        } 
            
        // Comparing in this order tolerates a null imageUrl, which simply gets the "Outage
        // Information" title.
        if (multi_out_image.equals(imageUrl)){
            addItemToOutageOverlay(outage, "Area Outages");
        } else {
            addItemToOutageOverlay(outage, "Outage Information");
        }       
    }
 
    /**
     * An outage without a location or an icon (for example after a failed download) is left off
     * the map.
     */
    private void addItemToOutageOverlay(Outage outage, String title) {
        if (outage.getGeoPoint() == null || outage.getImageDrawable() == null) {
            if(!Settings.isProduction) Log.e(Settings.APP_NAME, "outage geopoint or drawable is null");
        } else {
            OverlayItem overlayItem = new OverlayItem(outage.getGeoPoint(), title, outage.getDescription());
            overlayItem.setMarker(outage.getImageDrawable());
            outageOverlayItems.add(overlayItem); 
        }
    }
    
    /**
     * A null point loads for the current view without recentering.
     */
    public void reloadOutages() {
        this.loadOutagesAtPoint(null);
    }
    
    /**
     * Only one load should be in flight: a running task is cancelled with interruption before the
     * replacement is created and started.
     */
    private void loadOutagesAtPoint(GeoPoint point) {
        if (loadOutagesTask != null 
            && loadOutagesTask.isRunning()) {
            // cancel previous task and start a new one
            loadOutagesTask.cancel(true);
        }
        loadOutagesTask = new LoadOutagesTask(point);
        loadOutagesTask.execute();
    }
    
    // HELPER FUNCTIONS
    protected final void hideInfoBalloons() {
        // hide all info balloons associated with outage markers
        List<Overlay> overlays = this.mapView.getOverlays();
        // Every balloon overlay in the map's list is asked to hide, not just outageOverlay.
        for (Overlay overlay : overlays) {
            if (overlay instanceof BalloonItemizedOverlay) {
                ((BalloonItemizedOverlay<?>) overlay).hideBalloon();
            }
        }
    }

    protected final void hideLegend() {
        final int legendVisibility = this.legendLayout.getVisibility();
        if (legendVisibility == View.VISIBLE) {
            this.legendLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The legend is inflated again each time it is shown, so it always matches the selected tab.
     */
    protected final void toggleLegend() {
        final int legendVisibility = this.legendLayout.getVisibility();
        if (legendVisibility != View.VISIBLE) {
          // Drops the legend view from the previous showing before adding the new one.
          if (this.legendLayout.getChildCount() > 0) {
          this.legendLayout.removeViewAt(0);
          }
          final int layoutId = useAdditionalKMLURLParam ? R.layout.legend_details_planned : R.layout.legend_details;
            this.legendLayout.addView(View.inflate(this, layoutId, null));
            this.legendLayout.setVisibility(View.VISIBLE);
        } else {
            this.legendLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * Only empties the paths; they stay empty until resize builds them again.
     */
    public void hideServiceAreaPath() {
        for (Overlay o : listOfOverlays)
        {
            if (o instanceof ServiceAreaOverlay)
            {
                ((ServiceAreaOverlay) o).clear();
            } 
        } 
    }

    /**
     * Outlines are cleared at once because their pixel paths belong to the old projection, then
     * rebuilt half a second later once the map settles, while a new load starts straight away.
     */
    public void userZoomed() {
        for (Overlay o : listOfOverlays) {
            if (o instanceof ServiceAreaOverlay)
            {
                ((ServiceAreaOverlay) o).clear();
                
            } 
        }    
        mapView.invalidate(); 
        Handler h = new Handler();
        // The Handler is bound to the calling thread's looper, which is the UI thread for the
        // callers here.
        h.postDelayed(resizeServiceAreaOverlay, 500);    
        
        reloadOutages();
    }
    
    /**
     * Rebuilds each outline for the current projection and marks it invalid so its next draw
     * restarts from an unshifted copy.
     */
    public Runnable resizeServiceAreaOverlay = new Runnable() {

        public void run() {
            for (Overlay o : listOfOverlays) {
                if (o instanceof ServiceAreaOverlay) {
                    ((ServiceAreaOverlay) o).resize();
                    ((ServiceAreaOverlay) o).invalidate();
                }
            }
            mapView.invalidate();
        }
    };
    
    /**
     * Draws one service-area outline. Pixel positions are projected only in resize; while panning,
     * draw shifts that pixel path by how far the map center has moved since resize rather than
     * projecting every point again.
     */
    private class ServiceAreaOverlay extends Overlay
    {
        private GeoPoint[] serviceArea;
        private Paint mPaint;
        /**
         * Outline in pixel coordinates for the projection at resize time; offsetPath is the
         * shifted copy that is actually drawn.
         */
        private Path path;
        private Path offsetPath = new Path();
        private boolean valid = true;
        private Projection projection;
        private Point center;
        private Point homeCenter;
        private int dX;
        private int dY;
        /**
         * Shift used in the previous draw, so the path is only re-offset when the shift changes.
         */
        private int lastdX;
        private int lastdY;
        /**
         * Map center recorded by resize, which draw measures the current shift from.
         */
        private GeoPoint oldCenterPoint;

        public ServiceAreaOverlay(GeoPoint[] serviceArea)
        {
            this.serviceArea = serviceArea;

            mPaint = new Paint();
            mPaint.setDither(false);
            mPaint.setColor(Color.BLUE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(3);
            
            // Must run before the offset call, because resize creates the path.
            resize(); 

            path.offset(0, 0, offsetPath);
            
        }

        public void invalidate()
        {
            valid = false;
        }

        /**
         * Each point starts a new subpath and draws a line back to the previous point, so points
         * A, B, C give segments B to A and C to B; no segment joins the last point back to the
         * first.
         */
        public void setPath() {
            path = new Path();
            Projection prj = mapView.getProjection();
            Point p = new Point();
            
            Point last = new Point();

            for (int i=0;i<serviceArea.length;i++)
            {
                GeoPoint gp = serviceArea[i];
                prj.toPixels(gp, p);
                
                path.moveTo(p.x, p.y);
                if (i != 0) path.lineTo(last.x, last.y);
                                        
                last.set(p.x, p.y);
            }    
        }

        /**
         * With both paths empty, draw paints nothing until resize runs again.
         */
        public void clear() {
            path.reset();
            offsetPath.reset();
        }

        public void resize() {      
            oldCenterPoint = mapView.getMapCenter();

            setPath();

        }




        public void draw(Canvas canvas, MapView mapView, boolean shadow)
        {
            super.draw(canvas, mapView, false);

            projection = mapView.getProjection();
            center = projection.toPixels(mapView.getMapCenter(), null);
            homeCenter = projection.toPixels(oldCenterPoint, null);

            // Both branches compute dX = homeCenter.x - center.x, and dY likewise. If the current
            // center is 30 pixels right of the recorded one, dX is -30 and the outline moves 30
            // pixels left.
            if(center.x < homeCenter.x) {
                dX = homeCenter.x - center.x;
            } else {
                dX = center.x - homeCenter.x;
                dX = -dX;
            }
            if(center.y < homeCenter.y) {
                dY = homeCenter.y - center.y;
            } else {
                dY = center.y - homeCenter.y;
                dY = -dY;
            }

            if (dX != lastdX || dY != lastdY) path.offset(dX, dY, offsetPath);

            // After invalidate, the copy is reset to the rebuilt path with no shift, even when dX
            // and dY equal last frame's values.
            if (!valid) path.offset(0, 0, offsetPath);

            valid = true;


            lastdX = dX;
            lastdY = dY;

            canvas.drawPath(offsetPath, mPaint);

        }


    }
    
    /**
     * Draws a bitmap resource centered on one geo point; it is used for the blue location dot.
     */
    private class DrawableOverlay extends Overlay {
        
        private final Context context;
        private final GeoPoint geoPoint;
        private final int drawable;

        public DrawableOverlay(final Context context, final GeoPoint geoPoint,
                final int drawable) {
            this.context = context;
            this.geoPoint = geoPoint;
            this.drawable = drawable;
        }
        
        @Override
        public boolean draw(final Canvas canvas, final MapView mapView,
                boolean shadow, final long when) {

            super.draw(canvas, mapView, false);

            final Point screenPoint = new Point();
            mapView.getProjection().toPixels(this.geoPoint, screenPoint);

            // The bitmap is decoded from resources on every draw call.
            final Bitmap markerImage = BitmapFactory.decodeResource(this.context
                    .getResources(), this.drawable);
            
            // Offsetting by half the width and height centers the image on the point.
            canvas.drawBitmap(markerImage, screenPoint.x
                    - (markerImage.getWidth() / 2), screenPoint.y
                    - (markerImage.getHeight() / 2), null);

            return true;
        }
        
        @Override
        public boolean onTap(GeoPoint p, MapView mapView) {
           // Reports every tap as handled, wherever it lands.
           return true;
        }
    }

    /**
     * Marker overlay for outages. Its methods are synchronized on the overlay so that replacing
     * the item list and the reads done by populate do not interleave.
     */
    private class OutageOverlay extends BalloonItemizedOverlay<OverlayItem> {

        private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

        public OutageOverlay(Drawable defaultMarker, MapView mapView) {
            super(BalloonItemizedOverlay.boundCenter(defaultMarker), mapView);
        }
        
        public void draw(Canvas canvas, MapView mapView, boolean shadow)
        {

            super.draw(canvas, mapView, false);

        }

        /**
         * Items are copied into this overlay's own list. The focus index is reset before populate
         * because an old index may not exist in the new list.
         */
        public synchronized void addOverlayItems(List<OverlayItem> l) {
            m_overlays.clear();
            m_overlays.addAll(l);
            this.setLastFocusedIndex(-1);
            this.populate();
        }

        @Override
        protected synchronized OverlayItem createItem(int i) {
            return m_overlays.get(i);
        }

        @Override
        public synchronized int size() {
            return m_overlays.size();
        }
        
        @Override
        protected boolean onBalloonTap(int index) {
            // Tapping an open balloon is not handled here.
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                hideLegend();
            } else if (event.getAction() == MotionEvent.ACTION_UP ) {
                
                Projection prj = mapView.getProjection();
                int yHalf = mapView.getHeight() / 2;
                int xHalf = mapView.getWidth() / 2;
                GeoPoint centerPoint = prj.fromPixels(xHalf, yHalf);

                double latNow = centerPoint.getLatitudeE6() / 1E6;
                double lngNow = centerPoint.getLongitudeE6() / 1E6;
          
                if (Math.abs(oldCenterLatitude - latNow) > 0.1 
                    || Math.abs(oldCenterLongitude - lngNow) > 0.1) {
                    reloadOutages();    
                    // The stored center is updated right away so further small drags do not start
                    // more loads; onPostExecute sets it again when the load ends.
                    oldCenterLatitude = latNow;
                    oldCenterLongitude = lngNow;
                }                            
            }

            // Returning false leaves the touch to the map, so panning still works.
            return false;

        }  
    }


    // helper methods 

    private void showToast(CharSequence msg) {
        final int duration = Toast.LENGTH_LONG;
        if (this.toast == null || 
            !this.toast.getView().isShown()) {
            this.toast = Toast.makeText(
                    OutageMapActivity.this.getApplicationContext(), 
                    msg,
                    duration);
            this.toast.setGravity(Gravity.CENTER, 0, 0);
            this.toast.show();
        } 
    }

    protected void showSearchDialog() {
        this.hideLegend();
        this.hideInfoBalloons();
        this.showDialog(OutageMapActivity.DIALOG_SEARCH);
    }

    /**
     * Checks connectivity first, then searches within the current view: southwest is the
     * bottom-left pixel and northeast the top-right, both read on the UI thread before the worker
     * starts.
     */
    private void searchForLocation(final String locationName) {

        if (!ConnectivityStatus.isCoverageSufficient(this)) { 
            this.showToast(OutageMapActivity.MSG_NO_NETWORK);
        } else {
                Projection prj = this.mapView.getProjection();
                final GeoPoint southWest = prj.fromPixels(0, mapView.getHeight());
                final GeoPoint northEast = prj.fromPixels(mapView.getWidth(), 0);
            // The lookup goes over the network, so it runs on its own thread, and its answer is
            // handled back on the UI thread.
            new Thread() {
              public void run() {
                // One slot carries either the geocoder's result or its exception to the UI
                // runnable.
                final Object[] found = new Object[1];
                try {
                    found[0] = Geocoder.getFromLocationName(locationName, southWest, northEast);
                } catch (Exception e) {
                    found[0] = e;
                }
                runOnUiThread(new Runnable() {
                  public void run() {
            try{
                // Rethrowing sends geocoder failures and result-handling failures to the same
                // catch and message.
                if (found[0] instanceof Exception) throw (Exception) found[0];
                final GeoPoint p = (GeoPoint) found[0];
                if (p != null) {
                    // The bounds check applies only when panning is restricted.
                    if (Settings.shouldRestrictPanning()
                        && 
                        Settings.isMapPointOutsideRestrainBounds(p)) {
                        OutageMapActivity.this.showToast(OutageMapActivity.MSG_SEARCH_OUTSIDE_SERVICE_AREA);
                    } else {
                        // After the pan, a map already at maximum zoom loads around p; otherwise
                        // the zoom is only set to two levels below the maximum (16 when the
                        // maximum is 18), and no load is started here.
                        OutageMapActivity.this.goToLocation(p, new Runnable() {
                            public void run() {
                                final int maxZoomLevel = OutageMapActivity.this.mapDetails.getMaxZoomLevel();
                                if (OutageMapActivity.this.mapView.getZoomLevel() == maxZoomLevel) {
                                    OutageMapActivity.this.loadOutagesAtPoint(p);
                                } else {
                                OutageMapActivity.this.mapController.setZoom(maxZoomLevel-2);
                              }  
                                
                            }
                        });
                    }
                } else {
                    OutageMapActivity.this.showToast(OutageMapActivity.MSG_LOCATION_NOT_FOUND);
                }
            } catch (Exception e) {
                OutageMapActivity.this.showToast(OutageMapActivity.MSG_GEOCODER_ERROR);
                if(!Settings.isProduction) Log.e(Settings.APP_NAME, "Error reading Geocoder " +
                        "data for search string \"" + locationName + "\"", e);
            }
                  }
                });
              }
            }.start();
        }
    }
   
    /**
     * Returns the cached icon for the URL path, or downloads one and caches it. When an
     * IOException occurs and nothing is cached, the result is null, and addItemToOutageOverlay
     * then skips the outage. It is called from the load task's worker thread.
     */
    public Drawable getRemoteImage(URL aURL) {
        BufferedInputStream bis = null;
        Drawable drawable = iconCache.get(aURL.getPath());

        if (drawable == null) {
            try {
                
                final URLConnection conn = aURL.openConnection();
                conn.connect();
                bis = new BufferedInputStream(conn.getInputStream());
                drawable = Drawable.createFromStream(bis, "src");
                drawable.getIntrinsicWidth();
                drawable.getIntrinsicHeight();
                
                // The bounds are centered on the origin, so the icon is drawn centered on its geo
                // point. The default box is 20x20 pixels and covers low and any unlisted density.
                int left = -10;
                int top = -10;
                int bottom = 10;
                int right = 10;

                // High and extra-high densities use a 32x32 box; medium, below, uses 28x28.
                if (densityDPI == DisplayMetrics.DENSITY_HIGH || densityDPI == DisplayMetrics.DENSITY_XHIGH){

                    left = -16;
                    top = -16;
                    bottom = 16;
                    right = 16;
                }
                if (densityDPI == DisplayMetrics.DENSITY_MEDIUM) {
                   
                    left = -14;
                    top = -14;
                    bottom = 14;
                    right = 14;
                    }
                drawable.setBounds(left, top, right, bottom);

                iconCache.put(aURL.getPath(), drawable);

            } catch (IOException e) {
                e.printStackTrace(); 
            } finally {
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
 
        return drawable;
    }

    /**
     * Opens the given activity on top of this one; this activity stays on the back stack.
     */
    protected void startNewActivity(Class<?> activityClass) {
        final Intent intent = new Intent(this, activityClass);
        this.startActivity(intent);
    }
    
   /**
    * Needs network coverage, then asks for the best enabled provider with medium accuracy that has
    * no cost and needs no altitude, bearing or speed. A null provider means none is enabled.
    */
   protected final void beginLocationUpdates() {
        if (!ConnectivityStatus.isCoverageSufficient(this)) { 
            this.showToast(OutageMapActivity.MSG_NO_NETWORK);
        } else {
            final Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(false);
            criteria.setSpeedRequired(false);
            final String locationProvider = mlocManager.getBestProvider(criteria, true);
                                
            if (locationProvider == null) {
                this.showToast(OutageMapActivity.MSG_GPS_DISABLED);
            } else {
                this.showDialog(DIALOG_GPS);
                gpsDialogDisplayed = true;
                // Zero minimum time and distance deliver every fix; the listener stops the updates
                // after the first one.
                mlocManager.requestLocationUpdates(locationProvider, 0, 0, mlocListener);
            }
           
        }
    }
   
   /**
    * Handles fixes and provider changes for the "my location" request, keeping the GPS wait dialog
    * in step through gpsDialogDisplayed.
    */
   public class MyLocationListener implements LocationListener {

    public void onLocationChanged(Location loc) {
        
        // Degrees become microdegrees for GeoPoint, with the fraction truncated: 43.6532 becomes
        // 43653200.
        final int lat = (int) (loc.getLatitude() * 1E6);
        final int lng = (int) (loc.getLongitude() * 1E6);
        final GeoPoint geoPoint = new GeoPoint(lat, lng);
        
        // A fix outside the restricted bounds closes the wait dialog at once, stops updates and
        // shows a message without moving the map.
        if (Settings.shouldRestrictPanning()
                &&
                Settings.isMapPointOutsideRestrainBounds(geoPoint)) {
            
            if (gpsDialogDisplayed) {
                dismissDialog(DIALOG_GPS);
                gpsDialogDisplayed = false;
            }
            
            mlocManager.removeUpdates(this);
            
            showToast(OutageMapActivity.MSG_GPS_LOCATION_OUTSIDE_SERVICE_AREA);
        } else {
            // Inside the bounds, updates stop and the wait dialog closes after endLocationUpdates'
            // delay.
            OutageMapActivity.this.endLocationUpdates(this);

            // Removes the previous location dot. Breaking right after the removal ends the loop
            // over the list it just changed, and only the first DrawableOverlay is removed.
            for (Overlay overlay : listOfOverlays) {
                if (overlay instanceof DrawableOverlay) {
                    listOfOverlays.remove(overlay);
                    break;
                }
            }

            final DrawableOverlay drawableOverlay = new DrawableOverlay(
                    getApplicationContext(), geoPoint, R.drawable.bluedot);
            // Index 0 draws first, so the dot sits beneath the outlines and the outage markers.
            listOfOverlays.add(0, drawableOverlay);
            
            
            // After the pan, a map already at maximum zoom loads outages around the fix; otherwise
            // it only zooms to the maximum.
            OutageMapActivity.this.goToLocation(geoPoint, 
                 new Runnable() {
                     public void run() {
                         final int maxZoomLevel = OutageMapActivity.this.mapDetails.getMaxZoomLevel();
                         if (OutageMapActivity.this.mapView.getZoomLevel() == maxZoomLevel) {

                             OutageMapActivity.this.loadOutagesAtPoint(geoPoint);
                         } else {
                             OutageMapActivity.this.mapController.setZoom(maxZoomLevel);
                         }
                     }
 
                 } );
        }
    }

    /**
     * A disabled provider ends the request and tells the user to enable location services.
     */
    public void onProviderDisabled(String provider) {
        OutageMapActivity.this.showToast(OutageMapActivity.MSG_GPS_DISABLED);
        OutageMapActivity.this.endLocationUpdates(this);
    }

    public void onProviderEnabled(String provider) {

    }

    /**
     * TEMPORARILY_UNAVAILABLE ends the request; AVAILABLE shows the wait dialog again and marks it
     * shown.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.TEMPORARILY_UNAVAILABLE: 
                OutageMapActivity.this.showToast(OutageMapActivity.MSG_GPS_UNAVAILABLE);
                OutageMapActivity.this.endLocationUpdates(this);
                break;
            case LocationProvider.AVAILABLE: 
                OutageMapActivity.this.showDialog(DIALOG_GPS);
                gpsDialogDisplayed = true;
                break;
            default:
                break;
        }

      }
   }
    
    /**
     * Updates stop at once, but the dialog is closed two seconds later; the runnable checks the
     * flag again because another path may have closed the dialog in the meantime.
     */
    private void endLocationUpdates(LocationListener l) {
        if (gpsDialogDisplayed) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                        
                public void run() {
                    if (OutageMapActivity.this.gpsDialogDisplayed) {
                        OutageMapActivity.this.dismissDialog(DIALOG_GPS);
                    }
                    OutageMapActivity.this.gpsDialogDisplayed = false;
                }
            }, 2000);
        }
        
        mlocManager.removeUpdates(l);
    }
    
    /**
     * Load outages in the background.
     */
    private class LoadOutagesTask extends AsyncTask<Void, Void, Boolean> {
    
        /**
         * Set in onPreExecute and cleared in onPostExecute or onCancelled; loadOutagesAtPoint
         * reads it to decide whether to cancel this task.
         */
        private boolean running = false;
        /**
         * When set, the map is centered here before the bounding box is read.
         */
        private GeoPoint point = null;
        // Read from the map on the UI thread, in onPreExecute.
        private String[] mapPoints;
        /**
         * Map zoom minus two, read on the UI thread in onPreExecute.
         */
        private int adjustedZoom;
        
        public LoadOutagesTask(GeoPoint point) {
            this.point = point;
        }

        /**
         * Runs on the UI thread. The blocking progress dialog appears only on the first load.
         */
        protected void onPreExecute() {
             if (firstLoad) {
                 ProgressDialog.show(OutageMapActivity.this, "", "", true, false,null);
             }
             this.setRunning(true);
             if (this.point != null) {
                 // Recentering must come before the corners are read, or the bounding box would
                 // describe the old view.
                 OutageMapActivity.this.mapController.setCenter(this.point);
             }
             this.mapPoints = OutageMapActivity.this.getMapCornerPoints();
             this.adjustedZoom = (OutageMapActivity.this.mapView.getZoomLevel()-2);
             super.onPreExecute();
        }
        
        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean hasLoaded = false;
            // Without coverage the task returns false and leaves outages and the items unchanged,
            // so onPostExecute shows the network message and puts the existing items back on the
            // overlay.
            boolean connected = ConnectivityStatus.isCoverageSufficient(OutageMapActivity.this);
            if (connected) {
                hasLoaded = true;
                try {
                    this.setRunning(true);
                    
                    // The server zoom is two levels below the map's, with a floor of 7. For
                    // example, map zoom 12 sends "10", and map zoom 8 gives 6, which is raised to
                    // "7".
                    // zoom is a string because it goes straight into the query.
                    final String zoom = (adjustedZoom < 7) ? "7" : "" + adjustedZoom;
                    
                    // The analytics query string is sent only with the first load.
                    final String analyticsString = firstLoad ? Settings.ANALYTICS_QUERY_STRING : "";
                    // The bbox is bottom-right then top-left, each as lng,lat, for example
                    // "&bbox=-79.2,43.6,-79.5,43.8&zoom=10".
                    String urlString = Settings.getKmlDataUrl()+
                                 "&bbox=" + mapPoints[0] + "," + mapPoints[1]+
                                 "&zoom="+zoom
                                 + analyticsString;
                    
                    if (useAdditionalKMLURLParam) {
                       urlString += KML_ADDITIONAL_URL_PARAM;
                    }
                    
                    final URL kmlDataURL = new URL(urlString);
                    
                    Log.d(Settings.APP_NAME, "Loading outages from " + kmlDataURL);
                    final OutageService outageService = new OutageService(
                            OutageMapActivity.this, kmlDataURL.toString());
                    try {
                        // Only a successful download replaces outages; on failure the previous
                        // list is kept and used below.
                        outages = outageService.downloadOutages();
                    } catch (Exception e) {
                        if(!Settings.isProduction){
                            Log.e(Settings.APP_NAME, "Could not download outages");
                            e.printStackTrace();
                        }
                        hasLoaded = false;
                    }
                    
                    // Markers are rebuilt here on the worker thread, even after a failed download,
                    // from whatever outages now holds.
                    OutageMapActivity.this.addOutagesToMap();
                    
                } catch (MalformedURLException e) {
                    if(!Settings.isProduction) {
                        Log.e(Settings.APP_NAME, "Malformed map data URL");
                        e.printStackTrace();
                    }
                    hasLoaded = false;
                }
            }
            return hasLoaded;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if(!Settings.isProduction) Log.d(Settings.APP_NAME, "LoadOutagesTask postexecute");
            
            // The last-updated time is stored as a short month, the day and a 12-hour clock time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, h:mm a");
            Settings.setLastUpdatedTimestamp(dateFormat.format(new Date()));
            
            Projection proj = OutageMapActivity.this.mapView.getProjection();
            int yHalf = OutageMapActivity.this.mapView.getHeight() / 2;
            int xHalf = OutageMapActivity.this.mapView.getWidth() / 2;
            // The center after loading becomes the new base for the 0.1-degree drag test in
            // OutageOverlay.
            GeoPoint centerPoint = proj.fromPixels(xHalf, yHalf);
            double latNow = centerPoint.getLatitudeE6() / 1E6;
            double lngNow = centerPoint.getLongitudeE6() / 1E6;
            
            OutageMapActivity.this.oldCenterLatitude = latNow;
            OutageMapActivity.this.oldCenterLongitude = lngNow;

            // The overlay copies the items, so the next load may clear outageOverlayItems without
            // affecting the markers shown.
            OutageMapActivity.this.outageOverlay.addOverlayItems(outageOverlayItems);
        
            OutageMapActivity.this.mapView.invalidate();
            // Also closes the progress dialog that a tab switch opened.
            ProgressDialog.dismissDialog();
            if (firstLoad) {
                firstLoad = false;
            }
            // False covers no connection, a failed download and a malformed URL alike, and all of
            // them show the network message. A null list after success means no download has ever
            // succeeded.
            if (!result) {
                OutageMapActivity.this.showToast(OutageMapActivity.MSG_NO_NETWORK);
            } else if (outages == null) {
                OutageMapActivity.this.showToast(OutageMapActivity.MSG_DATA_UNAVAILABLE);
            } else if (outages.size() == 0) {
            }
            this.running = false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (OutageMapActivity.this.firstLoad) {
                ProgressDialog.dismissDialog();
                OutageMapActivity.this.firstLoad = false;
            }
            this.setRunning(false);
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
