package com.caltavik.android.core.tabs.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TabHost;
import android.widget.TextView;

import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabsActivityTest extends TestSupport {

    @Test
    public void opensOnHomeWithFourTabs() throws Exception {
        Settings.initialize();
        CfgMgr.getInstance().loadConfig();
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
        TabHost tabs = activity.getTabHost();
        assertEquals(4, tabs.getTabWidget().getTabCount());
        assertEquals(0, tabs.getCurrentTab());
        assertEquals("Home", ((TextView) tabs.getTabWidget().getChildTabViewAt(0).findViewById(R.id.tabText)).getText());
    }
}
