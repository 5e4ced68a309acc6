/*
 * Base activity that wraps each subclass layout in a shared title bar and finishes itself when a
 * "kill" broadcast with type text/plain arrives. onCreate installs the title bar frame and
 * registers the receiver; the overridden setContentView then places subclass content inside that
 * frame. Subclasses must call super.onCreate before setting content.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.caltavik.android.core.tabs.R;

public abstract class TitleBarActivity extends Activity {

    private KillReceiver killReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the superclass method because the override below expects this frame to exist
        // already.
        super.setContentView(R.layout.titlebar);
        killReceiver = new KillReceiver();
        registerReceiver(killReceiver, IntentFilter.create("kill",
                "text/plain"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(killReceiver);
    }

    @Override
    public void setContentView(int layoutResID) {
        RelativeLayout content_relativeLayout = (RelativeLayout) this
                .findViewById(R.id.content_RelativeLayout);
        // Clears earlier content, so each call replaces rather than stacks layouts.
        content_relativeLayout.removeAllViews();
        View.inflate(this, layoutResID, content_relativeLayout);
    }

    private final class KillReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
