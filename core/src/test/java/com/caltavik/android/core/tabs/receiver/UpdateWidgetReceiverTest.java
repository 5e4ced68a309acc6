/*
 * Sends an explicit widget-update broadcast to UpdateWidgetReceiver and checks that handling it
 * sends out the app-exit broadcast.
 */
package com.caltavik.android.core.tabs.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.caltavik.android.core.tabs.ProjectTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(ProjectTestRunner.class)
public class UpdateWidgetReceiverTest {

    @Test
    public void aBroadcastToItIsSentOnAsAppExit() {
        Application app = RuntimeEnvironment.getApplication();
        // setClass makes the intent explicit, so only this receiver gets it.
        app.sendBroadcast(new Intent("android.appwidget.action.APPWIDGET_UPDATE").setClass(app, UpdateWidgetReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The shadow lists every sent broadcast in order. Index 0 is the test's own update
        // broadcast, so the receiver's broadcast is at index 1.
        assertEquals("com.caltavik.app.exit", shadowOf(app).getBroadcastIntents().get(1).getAction());
    }
}
