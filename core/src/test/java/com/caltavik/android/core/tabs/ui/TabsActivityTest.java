/*
 * Checks TabsActivity: the launcher opens it with four labelled tabs on Home, the highlight
 * background and the analytics events follow tab changes, and a config with mapping turned off
 * disables the Outages tab and changes its icon and label color. Highlight state is read as the
 * resource id the tab's background was created from, and analytics as messages logged under the
 * "FlurryAgent" tag.
 */
package com.caltavik.android.core.tabs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.caltavik.android.core.tabs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(ProjectTestRunner.class)
public class TabsActivityTest extends TestSupport {

    private static int backgroundOf(View view) {
        // Returns the resource id the background drawable was inflated from, or 0 when there is no
        // background, so 0 means the tab is not highlighted.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static List<String> analytics() {
        List<String> messages = new ArrayList<String>();
        // Collects every message logged under the "FlurryAgent" tag, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void launcherOpensOnHighlightedHomeAndTheHighlightFollowsTheTab() throws Exception {
        loadSettingsAndConfig("config_android_test.json");
        // launcher() from TestSupport gives the launch intent, which must resolve to TabsActivity.
        assertEquals(TabsActivity.class.getName(), launcher().getComponent().getClassName());
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class, launcher()).setup().get();
        TabWidget tabs = activity.getTabHost().getTabWidget();
        assertEquals(4, tabs.getTabCount());
        String[] labels = { "Home", "Outages", "News", "Contact" };
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabText)).getText());
        }
        assertTrue(activity.getLocalActivityManager().getCurrentActivity() instanceof HomeActivity);
        assertEquals(R.drawable.tabbar_highlight, backgroundOf(tabs.getChildTabViewAt(0)));
        // Under this config the Outages tab is enabled, unlike under config_disabled.json.
        assertTrue(tabs.getChildTabViewAt(1).isEnabled());

        // Cleared so that the analytics read below come only from the tab switch.
        ShadowLog.clear();
        activity.getTabHost().setCurrentTab(3);
        assertTrue(activity.getLocalActivityManager().getCurrentActivity() instanceof ContactUsActivity);
        assertEquals(R.drawable.tabbar_highlight, backgroundOf(tabs.getChildTabViewAt(3)));
        // Home loses its highlight: its background is gone, so the helper returns 0.
        assertEquals(0, backgroundOf(tabs.getChildTabViewAt(0)));
        assertTrue(analytics().contains("endTimedEvent Home Page"));
        // The list's own text is the failure message, so a failing run shows what was logged.
        assertTrue(analytics().toString(), analytics().stream().anyMatch(m -> m.startsWith("logEvent Contact Page")));
    }

    @Test
    public void mappingDisabledByTheConfigDisablesTheOutagesTab() throws Exception {
        loadSettingsAndConfig("config_disabled.json");
        TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
        View outagesTab = activity.getTabHost().getTabWidget().getChildTabViewAt(1);
        assertFalse(outagesTab.isEnabled());
        ImageView image = outagesTab.findViewById(R.id.tabImage);
        assertEquals(R.drawable.tab_outages_disabled, shadowOf(image.getDrawable()).getCreatedFromResId());
        TextView label = outagesTab.findViewById(R.id.tabText);
        // In ARGB terms: alpha FF (opaque), red FF, and green and blue 44 each.
        assertEquals("the label shows in opaque red", 0xFFFF4444, label.getCurrentTextColor());
    }
}
