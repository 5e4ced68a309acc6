/*
 * Only logs setLogLevel and setCaptureUncaughtExceptions, where the Flurry SDK acts on them, and
 * gives a fixed 0 as agent version; setLogEnabled(false) silences this logging.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which no registry serves: it sends nothing and writes
 * each call it is given to the log under the tag "FlurryAgent".
 */
public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = true;

    private FlurryAgent() {
    }

    public static int getAgentVersion() {
        return 0;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        log("setLogLevel " + level);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        log("setCaptureUncaughtExceptions " + capture);
    }

    public static void onStartSession(Context context, String apiKey) {
        log("onStartSession " + context.getClass().getSimpleName() + " " + apiKey);
    }

    public static void onEndSession(Context context) {
        log("onEndSession " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        log("logEvent " + event);
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        log("logEvent " + event + " " + parameters);
    }

    public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
        log("logEvent " + event + " " + parameters + (timed ? " timed" : ""));
    }

    public static void endTimedEvent(String event) {
        log("endTimedEvent " + event);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
