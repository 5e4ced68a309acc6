/*
 * Keeps a map between a minimum and a maximum zoom level taken from Settings, and reports map
 * changes to the hosting OutageMapActivity. onTouchEvent lets MapView handle the gesture and then
 * zooms back inside the limits. During multi-touch it hides the service-area outline, and it asks
 * for a redraw after a release that left the zoom level unchanged. dispatchDraw compares the zoom
 * level and map centre with the values from the previous frame. It tells the activity about zooms,
 * and sends it back to its default location when panning stops outside the allowed bounds. The
 * view must be hosted by OutageMapActivity, because its context is cast to that class.
 */
package com.caltavik.android.core.tabs.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.ui.OutageMapActivity;

/**
 * A MapView subclass that limits the minimum/maximum zoom levels.
 */
public class ZoomLimitedMapView extends MapView {

  private static final int MAX_ZOOM_IN_ATTEMPTS = 5;
  private static final int MAX_ZOOM_OUT_ATTEMPTS = 5;
  /**
   * Pointer counts are read only on SDK level 5 or higher; on lower levels the multi-touch branch
   * never runs.
   */
  private final boolean multiTouchEnabled = (Integer.parseInt(Build.VERSION.SDK) >= 5);

  private int maxZoomLevel = 0;	   
  /**
   * The home zoom level doubles as the lowest allowed level, so zooming out stops at the home
   * view.
   */
  private int minZoomLevel = 0;
  /**
   * Last zoom level seen by dispatchDraw. onTouchEvent compares against it to tell whether a
   * gesture changed the zoom.
   */
  private int oldZoomLevel = 0;
  private GeoPoint oldMapCenter = null;
  private GeoPoint newMapCenter = null;
  private boolean isMapMoving = false;
  private boolean shouldRedrawServiceAreaBorder = false;
  
  public ZoomLimitedMapView(Context context, String apiKey) {
    super(context, apiKey);
    init();
  }
  
  public ZoomLimitedMapView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }
  
  public ZoomLimitedMapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  /**
   * Rereads the limits from Settings. It also resets the stored level to home, so the next frame
   * drawn at any other level is reported as a zoom.
   */
  public void resetZoomLevels() {
    this.maxZoomLevel = Settings.getMaxZoomLevel();	   
    this.minZoomLevel = Settings.getHomeZoomLevel();
    this.oldZoomLevel = Settings.getHomeZoomLevel();
  }

  private void init() {
    this.maxZoomLevel = Settings.getMaxZoomLevel();	   
    this.minZoomLevel = Settings.getHomeZoomLevel();
    this.oldZoomLevel = Settings.getHomeZoomLevel();
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean touchEventResult = false;


    if(multiTouchEnabled && BackwardCompatibilityWrapper.getPointerCount(event) > 1) {
      //If there is touch on the map, then hide the service area polygon temporarily
      ((OutageMapActivity)this.getContext()).hideServiceAreaPath();
      shouldRedrawServiceAreaBorder = true;
    }

    if(event.getAction() == MotionEvent.ACTION_UP) {
      OutageMapActivity oma = (OutageMapActivity)this.getContext();
      // If the zoom level still equals the last drawn level, the multi-touch gesture did not zoom.
      // In that case the outline is redrawn half a second later.
      if(shouldRedrawServiceAreaBorder && oldZoomLevel == getZoomLevel()) {
        //If the gesture was not a zoom gesture, then redraw the service area borders
        Handler handler = new Handler();
        handler.postDelayed(oma.resizeServiceAreaOverlay,500);
        shouldRedrawServiceAreaBorder = false;
      }
    }

    try {
      touchEventResult = super.onTouchEvent(event);
      // Once MapView has applied the gesture, the level is pulled back into range one step at a
      // time. For example, with a maximum of 18 and a level of 20, two zoomOut calls follow. Each
      // loop is capped at five calls, so it ends even if the reported level does not move.
      int zoomOutAttempts = MAX_ZOOM_OUT_ATTEMPTS;
      int zoomInAttempts = MAX_ZOOM_IN_ATTEMPTS;
      while (super.getZoomLevel() > maxZoomLevel && zoomOutAttempts > 0) {
        getController().zoomOut();
        zoomOutAttempts--;
      }

      while (super.getZoomLevel() < minZoomLevel && zoomInAttempts > 0) {
        getController().zoomIn();
        zoomInAttempts--;
      }

    }catch(IndexOutOfBoundsException exe) {
      //consume this exception
    }
    return touchEventResult;
  } 

  @Override
  public void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);

    // Any change since the last frame counts as a zoom, whether it came from touch, buttons or
    // code. It is reported once, and then the stored level is updated.
    if(getZoomLevel() != oldZoomLevel) {
      //user zoomed either programatically or from touch/buttons
      if(!Settings.isProduction) Log.d(Settings.APP_NAME,"User zoomed");
      ((OutageMapActivity)this.getContext()).userZoomed();
      oldZoomLevel = getZoomLevel();

    }
    //detect if the map was scrolled
    if(Settings.shouldRestrictPanning()) {
      // The first frame only records the centre; movement is judged from the second frame on.
      if(oldMapCenter == null) {
        oldMapCenter = getMapCenter();
      }else {
        newMapCenter = getMapCenter();
        // A frame whose centre differs from the previous one marks the start of a pan. The next
        // frame with an unchanged centre marks its end, and only then are the bounds checked.
        if(!isMapMoving && !Settings.areMapPointsSame(oldMapCenter,newMapCenter)) {
          //map is currently moving
          isMapMoving = true;
        }else if(isMapMoving && Settings.areMapPointsSame(oldMapCenter,newMapCenter)) {
          //map was moving but has now come to a stop
          isMapMoving = false;
          OutageMapActivity oma = (OutageMapActivity)this.getContext();

          if(Settings.isMapPointOutsideRestrainBounds(newMapCenter)) {
            oma.goToDefaultLocation();
          }
        }
        oldMapCenter = newMapCenter;
      }
    }

  }
}
