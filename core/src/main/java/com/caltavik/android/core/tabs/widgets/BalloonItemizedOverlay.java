package com.caltavik.android.core.tabs.widgets;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * An ItemizedOverlay that opens a BalloonOverlayView with the title and snippet of a tapped
 * item, standing just above its marker. A tap on the balloon goes to onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final MapView mapView;
    private BalloonOverlayView balloonView;
    private int balloonIndex;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    /**
     * Called when the open balloon of the item at index is tapped.
     *
     * @return true if the tap was handled
     */
    protected boolean onBalloonTap(int index) {
        return false;
    }

    @Override
    protected boolean onTap(int index) {
        Item item = getItem(index);
        // Brings the item into view first, so that its balloon lies wholly inside the map.
        mapView.getController().setCenter(item.getPoint());
        Drawable marker = item.getMarker(0);
        balloonIndex = index;
        if (balloonView == null) {
            balloonView = new BalloonOverlayView(mapView.getContext(),
                    marker != null ? marker.getBounds().height() / 2 : 0);
            balloonView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBalloonTap(balloonIndex);
                }
            });
        } else {
            mapView.removeView(balloonView);
        }
        balloonView.setData(item);
        balloonView.setVisibility(View.VISIBLE);
        mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
        return true;
    }

    public void hideBalloon() {
        if (balloonView != null) {
            balloonView.setVisibility(View.GONE);
        }
    }
}
