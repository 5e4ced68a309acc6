package com.caltavik.android.core.tabs.widgets;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The one spinner dialog of the map and summary screens. show replaces any dialog still open, so
 * dismissDialog can close whichever is showing, and does nothing when none is.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    private static ProgressDialog current;

    public ProgressDialog(Context context) {
        super(context);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
        return show(context, title, message, false, false, null);
    }

    public static ProgressDialog show(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        dismissDialog();
        current = new ProgressDialog(context);
        current.setTitle(title);
        current.setMessage(message);
        current.setIndeterminate(indeterminate);
        current.setCancelable(cancelable);
        current.setOnCancelListener(cancelListener);
        current.show();
        return current;
    }

    public static void dismissDialog() {
        if (current != null && current.isShowing()) {
            current.dismiss();
        }
        current = null;
    }
}
