package com.caltavik.android.core.tabs;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric replaces TabHost and its TabSpec, TabActivity and ActivityGroup with fakes that neither show tab
 * indicators nor start the tabs' activities. These shadows, named in robolectric.properties,
 * implement nothing themselves, so the framework's own code runs instead. The others make the host
 * behave as a device does where Robolectric differs.
 */
public final class FrameworkShadows {

    private FrameworkShadows() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** Robolectric's own getParent forgets the parent that an ActivityGroup gives its children. */
    @Implements(Activity.class)
    public static class RealParentActivity extends ShadowActivity {
        @RealObject
        private Activity realActivity;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(realActivity, "mParent");
        }

        /** As the framework does, a child of an ActivityGroup hands its finish to the parent. */
        @Implementation
        protected void finish() {
            Activity parent = getParent();
            if (parent == null) {
                super.finish();
            } else {
                parent.finishFromChild(realActivity);
            }
        }
    }

    /**
     * On a device, Toast.makeText gives a toast with a view holding its text; Robolectric's has none.
     * Robolectric still records the shown toasts.
     */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealParentActivity {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealParentActivity {
    }
}
