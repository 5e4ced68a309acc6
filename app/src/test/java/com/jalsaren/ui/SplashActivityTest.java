/*
 * Runs SplashActivity from a launcher intent against StandInServer, choosing the config file
 * through the standin.config system property before the splash is built. The tests follow the
 * splash's path: a background config load, an optional update alert, then a timer that starts
 * HomeActivity at least a second after loading began and finishes the splash. The load and the
 * timer run off the main thread, so the tests wait with await and awaitBackgroundTasks instead of
 * idling the looper once.
 */
package com.jalsaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.jalsaren.AppTestSupport;
import com.jalsaren.CfgMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import standin.StandInServer;

@RunWith(ProjectTestRunner.class)
public class SplashActivityTest extends AppTestSupport {

    private ActivityController<SplashActivity> controller;
    private SplashActivity splash;

    /**
     * The property must be set before setup, since setup resumes the splash and the first resume
     * starts the load. The start time is read before setup, so it is no later than the splash's
     * own start and the one-second minimum keeps the measured time at 1000 ms or more.
     */
    private long startSplash(String configFile) throws Exception {
        awaitBackgroundTasks();
        System.setProperty("standin.config", configFile);
        long start = System.currentTimeMillis();
        controller = Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        splash = controller.get();
        return start;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the first one seen is kept while
     * the wait goes on until the splash is also finishing.
     */
    private Intent awaitNextScreen() throws Exception {
        final Intent[] next = new Intent[1];
        // The splash timer starts the next screen and then finishes, on its own thread.
        await(() -> (next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null)
                && splash.isFinishing());
        return next[0];
    }

    @Test
    public void launcherLoadsTheCloudConfigAndGoesHomeAfterASecond() throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
        // Saved before launch so the test can check afterwards what the run left in these
        // settings.
        settings.edit().putBoolean("needsUpdate", true).putString("lastVersion", "2.0").commit();
        long start = startSplash("config_android_test.json");
        Intent home = awaitNextScreen();
        // The timer fires 1000 ms minus the load time after loading began; for a 300 ms load it
        // waits another 700 ms.
        assertTrue("the splash shows for a second", System.currentTimeMillis() - start >= 1000);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals("Crews are restoring power after Tuesday's storm", CfgMgr.getInstance().homeAlertBanner);
        assertEquals("http://outages.utility.example/map.html", CfgMgr.getInstance().outageURL);
        assertFalse("a newer version clears the stored update flag", settings.getBoolean("needsUpdate", true));
    }

    @Test
    public void backDuringLoadingLeavesWithoutAPromptOrHome() throws Exception {
        // AsyncTask.execute queues on SERIAL_EXECUTOR, so this blocked task holds the splash's
        // load back until back has been pressed. onPostExecute then finds the activity finishing
        // and skips the update check, which this config would otherwise turn into a prompt.
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        controller = Robolectric.buildActivity(SplashActivity.class, launcher());
        System.setProperty("standin.config", "config_update_available.json");
        splash = controller.setup().get();
        splash.onBackPressed();
        hold.countDown();
        awaitBackgroundTasks();
        // Advances the main looper two seconds, past the splash minimum, so any delayed work
        // posted there would have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withTheServerDownTheBundledConfigServes() throws Exception {
        // With the server stopped, the load still completes and the config comes from the bundled
        // copy, whose banner differs; the finally block restarts the server for the later tests.
        StandInServer.stop();
        try {
            startSplash("config_android_test.json");
            awaitNextScreen();
            assertEquals("Storm season: be prepared", CfgMgr.getInstance().homeAlertBanner);
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void aRequiredUpdateSendsToTheStore() throws Exception {
        // The required-update config shows an alert that cannot be cancelled; its positive button
        // opens the store page for the package and finishes the splash, so home is never started.
        startSplash("config_update_required.json");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of this app is required. Please update to continue.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.jalsaren", shadowOf(splash).getNextStartedActivity().getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anAvailableUpdateCanWait() throws Exception {
        startSplash("config_update_available.json");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of this app is available. Would you like to update now?", shadowOf(dialog).getMessage());
        // Leaving the splash and coming back neither loads the config again nor asks twice.
        controller.pause().stop().restart().start().resume();
        // Waits for any second load to finish before counting: exactly one dialog shown confirms
        // that the resume started no new task or alert.
        awaitBackgroundTasks();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Not Now closes the alert and goes on to the splash timer, which then starts the home
        // screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(HomeActivity.class.getName(), awaitNextScreen().getComponent().getClassName());
    }
}
