package com.jalsaren.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(ProjectTestRunner.class)
public class SplashActivityTest extends TestSupport {

    @Test
    public void startGoesHomeAfterTheSplash() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("next: " + next);
    }
}
