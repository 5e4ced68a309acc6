/*
 * Abstract hook: subclasses add their legend views to the given layout using the context.
 */
package com.caltavik.android.core.tabs;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class LegendDetails {

    public abstract void addLegendDetails(Context context, LinearLayout legendInfoLayout);
}
