/*
 * Callback receiving a view and the clicked string of a link.
 */
package com.caltavik.android.core.tabs.widgets;

import android.view.View;

public interface TextLinkClickListener {
    void onTextLinkClick(View textView, String clickedString);

}
