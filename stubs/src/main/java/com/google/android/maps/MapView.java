/*
 * Turns points into pixels through a projection that each getProjection call builds afresh from
 * the current centre, zoom and view size. Unlike the add-on's MapView, it ignores the API key, and
 * setBuiltInZoomControls shows no buttons, so the zoom changes only through MapController or other
 * code of this package.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's MapView, which no registry serves. It fetches no
 * tiles: it paints a plain background, keeps a centre and a zoom level, draws its overlays,
 * projects points with Web-Mercator maths (the world is 256 * 2^zoom pixels wide), pans when
 * dragged, hands touches and taps to its overlays and places child views at their GeoPoints.
 */
public class MapView extends ViewGroup {

    public static final int MIN_ZOOM = 1;
    public static final int MAX_ZOOM = 21;
    private static final double TILE_SIZE = 256;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private volatile GeoPoint center = new GeoPoint(0, 0);
    private volatile int zoomLevel = MIN_ZOOM;
    private float downX, downY, lastX, lastY;

    public MapView(Context context, String apiKey) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setClickable(true);
        setBackgroundColor(Color.rgb(0xe8, 0xf0, 0xd8));
    }

    public MapController getController() {
        return controller;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public Projection getProjection() {
        return new MercatorProjection(center, zoomLevel, getWidth(), getHeight());
    }

    void setZoomLevel(int newZoomLevel) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoomLevel));
        moved();
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        moved();
    }

    /** May run off the main thread, so the redraw and the new layout are posted to it. */
    private void moved() {
        postInvalidate();
        post(new Runnable() {
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Projection projection = getProjection();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int x = 0, y = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                // BOTTOM_CENTER: the child stands on its point.
                Point point = projection.toPixels(((LayoutParams) child.getLayoutParams()).point, null);
                x = point.x - width / 2;
                y = point.y - height;
            }
            child.layout(x, y, x + width, y + height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws every overlay once, with shadow false; the add-on's MapView draws each overlay
        // twice, first with shadow true and then with false.
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false, getDrawingTime());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> current = new ArrayList<Overlay>(overlays);
        for (int i = current.size() - 1; i >= 0; i--) {
            if (current.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging by (dx, dy) moves the centre the other way.
                setMapCenter(getProjection().fromPixels(
                        Math.round(getWidth() / 2f + lastX - x), Math.round(getHeight() / 2f + lastY - y)));
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(x - downX) <= slop && Math.abs(y - downY) <= slop) {
                    GeoPoint tapped = getProjection().fromPixels(Math.round(x), Math.round(y));
                    for (int i = current.size() - 1; i >= 0; i--) {
                        if (current.get(i).onTap(tapped, this)) {
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Places a child view at a GeoPoint; only BOTTOM_CENTER alignment is known here. */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public static final int BOTTOM_CENTER = 81;

        public final GeoPoint point;

        /**
         * The alignment is dropped, so onLayout stands the child on its point whatever alignment
         * is given, unlike the add-on, which also honours its other alignment constants.
         */
        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
        }
    }

    private static final class MercatorProjection implements Projection {

        private final int zoomLevel;
        private final double centerX, centerY;
        private final int width, height;

        MercatorProjection(GeoPoint center, int zoomLevel, int width, int height) {
            this.zoomLevel = zoomLevel;
            this.width = width;
            this.height = height;
            this.centerX = worldX(center.getLongitudeE6() / 1E6);
            this.centerY = worldY(center.getLatitudeE6() / 1E6);
        }

        private double worldSize() {
            return TILE_SIZE * Math.pow(2, zoomLevel);
        }

        private double worldX(double longitude) {
            return (longitude + 180) / 360 * worldSize();
        }

        private double worldY(double latitude) {
            double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
            return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
        }

        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.set((int) Math.round(worldX(in.getLongitudeE6() / 1E6) - centerX + width / 2.0),
                    (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - centerY + height / 2.0));
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            double wx = x - width / 2.0 + centerX;
            double wy = y - height / 2.0 + centerY;
            double longitude = wx / worldSize() * 360 - 180;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
            return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
        }
    }
}
