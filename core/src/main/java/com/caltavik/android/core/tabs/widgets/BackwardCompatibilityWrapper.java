/*
 * Reports how many pointers a touch event carries, for multi-touch checks.
 */
package com.caltavik.android.core.tabs.widgets;

import android.view.MotionEvent;

class BackwardCompatibilityWrapper {


    static int getPointerCount (MotionEvent motionEvent) {
        return motionEvent.getPointerCount();
    }



}
