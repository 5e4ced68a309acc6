package com.caltavik.android.core.tabs;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library's example start, against the stand-in server: first what an app on the library
 * does at its start (settings, then the cloud config), then the manifest's launcher, the tab
 * shell. Prints the texts shown and writes the picture under target/ (see README.md).
 */
@RunWith(ProjectTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryStart extends TestSupport {

    @Test
    public void start() throws Exception {
        loadSettingsAndConfig(System.getProperty("standin.config", "config_android_test.json"));
        Intent intent = launcher();
        show(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get(), "library-start");
    }
}
