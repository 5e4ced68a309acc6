package com.caltavik.android.core.tabs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.ui.NewsActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import standin.StandInServer;

/**
 * Base of the tests and start runners: runs the stand-in server for each test class, waits for
 * background work to reach the main thread, and shows what a screen holds.
 */
public abstract class TestSupport {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start();
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop();
    }

    /**
     * Robolectric builds a new application for each test but keeps the static state of the
     * project's classes, which a real process start would clear; this clears it.
     */
    @After
    public void clearStaticState() throws Exception {
        for (String field : new String[] { "singleton", "configURL" }) {
            Field f = CfgMgr.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field updateType = CfgMgr.class.getDeclaredField("appUpdateType");
        updateType.setAccessible(true);
        updateType.setInt(null, CfgMgr.UPGRADE_NOTSET);
        NewsActivity.firstLoad = true;
        NewsActivity.preloaded = false;
        NewsManager.getNewsFeedDownloadListeners().clear();
        NewsManager.clearNewsItems();
        System.clearProperty("standin.config");
        System.clearProperty("standin.outages");
        StandInServer.dataUnavailable = false;
    }

    /** What an app on the library does first: read the settings, then load the config. */
    public static void loadSettingsAndConfig(String configFile) {
        System.setProperty("standin.config", configFile);
        Settings.initialize();
        CfgMgr.setAddConfigKeyValue("CSU");
        CfgMgr.setConfigDownloadURL("http://config.acmeapps.example/");
        CfgMgr.getInstance().loadConfig();
    }

    /** Waits for the AsyncTasks started so far, such as the config load of the app's start. */
    public static void awaitBackgroundTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /** Leaves the device without any connected network. */
    public static void goOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setDefaultNetworkActive(false);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(20);
        }
    }

    /** The intent that starts the launcher activity of the manifest. */
    public static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The first view, in layout order, that matches. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the views on screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Prints the texts of the activity's screen and writes a picture of it to target/name.png. */
    public static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        for (String text : texts(screen)) {
            System.out.println(text);
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + file.getAbsolutePath());
    }
}
