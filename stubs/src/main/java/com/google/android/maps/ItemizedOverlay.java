/*
 * Draws and hit-tests the copy of the items that populate last read through createItem; unlike the
 * add-on, draw ignores shadow and draws the markers in list order, where the add-on draws a shadow
 * pass and orders items by latitude.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay: draws the markers of its items and
 * finds the item under a tap.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private int lastFocusedIndex = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Centres the drawable's bounds on the point it marks. */
    protected static Drawable boundCenter(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        return drawable;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads every item from createItem; call it whenever the items change. */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected void setLastFocusedIndex(int lastFocusedIndex) {
        this.lastFocusedIndex = lastFocusedIndex;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection projection = mapView.getProjection();
        Point point = new Point();
        for (Item item : items) {
            projection.toPixels(item.getPoint(), point);
            canvas.save();
            canvas.translate(point.x, point.y);
            markerOf(item).draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point point = new Point();
        // The topmost marker, drawn last, takes the tap.
        for (int i = items.size() - 1; i >= 0; i--) {
            projection.toPixels(items.get(i).getPoint(), point);
            if (markerOf(items.get(i)).getBounds().contains(tap.x - point.x, tap.y - point.y)) {
                lastFocusedIndex = i;
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }
}
