/*
 * Builds the header row of a summary list. Each constructor inflates a layout into this
 * LinearLayout and then calls inflateSubViews. That method replaces the ViewStub of each column
 * that Settings enables with its real header view. When Settings asks for automatically calculated
 * weights, each inflated header gets zero width and the weight from Settings, so the row shares
 * its width among the shown columns. Columns that are turned off stay as stubs, which take up no
 * space.
 */
package com.caltavik.android.core.tabs.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;

public class SummaryTabBar extends LinearLayout {

    /**
     * Inflation from XML always uses the default summary_tab_bar layout. Stubs are looked up only
     * after it is attached, because findViewById searches this view's children.
     */
    public SummaryTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.summary_tab_bar, this);
        inflateSubViews();
    }

    /**
     * Lets a caller supply its own row layout. Any column id missing from that layout is skipped
     * by the null checks in inflateSubViews.
     */
    public SummaryTabBar(Context context, AttributeSet attrs, int tabLayout) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(tabLayout, this);
        inflateSubViews();
    }

    /**
     * Inflates the column header stubs enabled in the settings.
     */
    protected void inflateSubViews() {

        // Holds the view each stub turns into, so its layout params can be replaced.
        View v;

        // Where each header appears comes from where its stub sits in the layout, not from the
        // order of these checks, because ViewStub.inflate puts the new view in the stub's place.
        if(Settings.showZipCol()) {
            ViewStub stub = (ViewStub)findViewById(R.id.zipcode_stub);
            // The stub is null when the layout lacks this id or the stub was already inflated,
            // since inflation removes it from the tree. So a second call leaves existing headers
            // alone and adds only newly enabled ones.
            if (stub != null) {
                v = stub.inflate();
                if(Settings.useAutoCalculateSummaryHdrWeights()) {
                    // Zero width plus a weight makes LinearLayout divide the row by weight. Every
                    // column gets the same weight from Settings, so the shown columns get equal
                    // shares: with four shown, each takes a quarter of the row. These params
                    // replace whatever the header layout declared.
                    v.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, Settings.getSummaryHeaderWeight()));
                }
            }
        }
        // Same steps as the block above, for the county column. Each block below differs only in
        // its Settings flag and stub id.
        if(Settings.showCountyCol()) {
            ViewStub stub = (ViewStub)findViewById(R.id.county_stub);
            if (stub != null) {
                v = stub.inflate();
                if(Settings.useAutoCalculateSummaryHdrWeights()) {
                    v.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, Settings.getSummaryHeaderWeight()));
                }
            }
        }
        if(Settings.showStateCol()) {
            ViewStub stub = (ViewStub)findViewById(R.id.state_stub);
            if (stub != null) {
                v = stub.inflate();
                if(Settings.useAutoCalculateSummaryHdrWeights()) {
                    v.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, Settings.getSummaryHeaderWeight()));
                }
            }
        }
        if(Settings.showUtilityCol()) {
            ViewStub stub = (ViewStub)findViewById(R.id.utility_stub);
            if (stub != null) {
                v = stub.inflate();
                if(Settings.useAutoCalculateSummaryHdrWeights()) {
                    v.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, Settings.getSummaryHeaderWeight()));
                }
            }
        }
        if(Settings.showCustomersAffectedCol()) {
            ViewStub stub = (ViewStub)findViewById(R.id.customers_affected_stub);
            if (stub != null) {
                v = stub.inflate();
                if(Settings.useAutoCalculateSummaryHdrWeights()) {
                    v.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, Settings.getSummaryHeaderWeight()));
                }
            }
        }
        if(Settings.showCustomersServedCol()) {
            ViewStub stub = (ViewStub)findViewById(R.id.customers_served_stub);
            if (stub != null) {
                v = stub.inflate();
                if(Settings.useAutoCalculateSummaryHdrWeights()) {
                    v.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, Settings.getSummaryHeaderWeight()));
                }
            }
        }
        if(Settings.showEtrCol()) {
            ViewStub stub = (ViewStub)findViewById(R.id.etr_stub);
            if (stub != null) {
                v = stub.inflate();
                if(Settings.useAutoCalculateSummaryHdrWeights()) {
                    v.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, Settings.getSummaryHeaderWeight()));
                }
            }
        }
    }
}
