package com.caltavik.android.core.tabs.widgets;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;

/**
 * A view representing a MapView marker information balloon.
 * <p>
 * Inflated from layout/balloon_map_overlay.xml.
 * </p>
 */
public class BalloonOverlayView extends FrameLayout{

    private LinearLayout layout;
    private TextView title;
    private TextView snippet;

    /**
     * Create a new BalloonOverlayView.
     *
     * @param context - The activity context.
     * @param balloonBottomOffset - The bottom padding (in pixels) to be applied
     * when rendering this view.
     */
    public BalloonOverlayView(Context context, int balloonBottomOffset) {
        super(context);
        setPadding(10, 0, 10, balloonBottomOffset);
        layout = new LinearLayout(context);
        layout.setVisibility(VISIBLE);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.balloon_map_overlay, layout);

        title = (TextView) v.findViewById(R.id.balloon_item_title);
        snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);
        ImageView closeImage = (ImageView) v.findViewById(R.id.close_img_button);
        closeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				layout.setVisibility(GONE);
			}
		});

        FrameLayout.LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY;
        try {
            addView(layout, params);
        }catch(Exception e){
        	if(!Settings.isProduction){
        		Log.v("Add View Error", "addView(layout, params);");
        	}
        }
    }

    /**
     * Sets the view data from a given overlay item.
     * 
     * @param item - The overlay item containing the relevant view data 
     * (title and snippet). 
     */
    public void setData(OverlayItem item){
        layout.setVisibility(VISIBLE);
        if (item.getTitle() != null) {
            title.setVisibility(VISIBLE);
            title.setText(item.getTitle());
        } else {
            title.setVisibility(GONE);
        }
        if (item.getSnippet() != null) {
            snippet.setVisibility(VISIBLE);
            if(Settings.showLastUpdatedTimestamp()) {
                snippet.setText(item.getSnippet()+getResources().getString(R.string.last_updated_lbl)+" "+Settings.getLastUpdatedTimestamp());
            } else {
                snippet.setText(item.getSnippet());
            }
        } else {
            snippet.setVisibility(GONE);
        }
    }
}
