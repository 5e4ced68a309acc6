package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the UserVoice feedback SDK, which no registry serves: it keeps the configuration
 * given to init and opens the configured forum of the feedback site in the browser.
 */
public final class UserVoice {

    private static Config config;

    private UserVoice() {
    }

    public static void init(Config newConfig, Context context) {
        config = newConfig;
    }

    public static void launchForum(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://" + config.site + "/forums/" + config.forumId));
        context.startActivity(intent);
    }
}
