/*
 * Home screen subclass that sets up UserVoice at creation. On each resume it loads an asset into
 * ProxyAuthMgr and swaps in greyed images for features the config marks disabled. The left and
 * middle buttons either start the map or reporting screen or explain why they can't, offering a
 * store update when an upgrade is required. The right button opens a web page only if some app can
 * handle it. CfgMgr is re-read on every resume and tap, so config changes take effect without
 * recreating the activity.
 */
package com.jalsaren.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.jalsaren.CfgMgr;
import com.jalsaren.ProxyAuthMgr;
import com.jalsaren.R;
import com.flurry.android.FlurryAgent;
import com.caltavik.android.cfgmgr.CfgMgrDisabledFeature;
import com.caltavik.android.core.tabs.App;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.List;

public class HomeActivity extends com.caltavik.android.core.tabs.ui.HomeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Contact and knowledge base sections are hidden, leaving only the numbered forum.
        Config config = new Config("acmeapps.uservoice.example");
        config.setShowContactUs(false);
        config.setShowKnowledgeBase(false);
        config.setForumId(226106);
        UserVoice.init(config, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The asset name is rebuilt as name.extension from the byte arrays at the end of the
        // class. Any failure, including a missing asset, is ignored so the screen still resumes,
        // leaving ProxyAuthMgr without data.
        try {

            // Initialize the proxy auth key manager class.
            String fn = new String(fileNameBytes);
            String ext = new String(extensionBytes);
            ProxyAuthMgr.init(getAssets().open(fn + "." + ext));

        } catch (Exception ignore) {
            ;
        }

        // The result is dereferenced without a null check, so getDisabledFeature must return an
        // object for this key. A disabled feature only swaps the image; the button stays clickable
        // so its handler can explain why.
        CfgMgrDisabledFeature df = CfgMgr.getInstance().getDisabledFeature("mapping");
        if (df.isFeatureDisabled()) {
            ImageButton ib = (ImageButton) findViewById(R.id.home_left_button);
            ib.setClickable(true);
            ib.setImageDrawable(getResources().getDrawable(R.drawable.home_map_disabled));
        }
        // Same handling as above for the reporting feature and the middle button.
        if (CfgMgr.getInstance().getDisabledFeature("outageReporting").isFeatureDisabled()) {
            ImageButton ib = (ImageButton) findViewById(R.id.home_middle_button);
            ib.setClickable(true);
            ib.setImageDrawable(getResources().getDrawable(R.drawable.home_report_disabled));
        }
    }

    /**
     * The flag is read again at tap time rather than relying on the state seen in onResume.
     */
    public void leftButtonClicked(View v) {
        FlurryAgent.logEvent("Home Outage Map button tapped");
        CfgMgrDisabledFeature df = CfgMgr.getInstance().getDisabledFeature("mapping");
        if (!df.isFeatureDisabled()) {
            Intent intent = new Intent(this, OutageMapActivity.class);
            startActivity(intent);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String msg;

            // An empty config message falls back to the built-in string; getDisabledMsg must not
            // return null here.
            if (df.getDisabledMsg().length() == 0)
                msg = getString(R.string.msg_mapping_disabled);
            else
                msg = df.getDisabledMsg();

            // Not cancelable, so the dialog closes only through its buttons.
            builder.setMessage(msg).setCancelable(false);
            // When an upgrade is required, Update opens the store listing built from market_url
            // plus the package name and finishes this activity; Not Now only closes the dialog.
            if (df.isUpgradeRequired()) {
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url) + App.PACKAGE_NAME));
                        startActivity(goToMarket);
                        finish();
                    }
                }).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });               
            } else {
                builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            builder.setTitle("Disabled Feature");
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Mirrors leftButtonClicked for the outageReporting flag and the reporting screen, with its
     * own fallback message.
     */
    public void middleButtonClicked(View v) {
        FlurryAgent.logEvent("Home Reporting button tapped");
        CfgMgrDisabledFeature df = CfgMgr.getInstance().getDisabledFeature("outageReporting");
        if (!df.isFeatureDisabled()) {
            Intent intent = new Intent(this, OutageReportingActivity.class);
            startActivity(intent);
        } else {            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            String msg;

            if (df.getDisabledMsg().length() == 0)
                msg = getString(R.string.msg_reporting_disabled);
            else
                msg = df.getDisabledMsg();

            builder.setMessage(msg).setCancelable(false);
            if (df.isUpgradeRequired()) {
                builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.market_url) + App.PACKAGE_NAME));
                        startActivity(goToMarket);
                        finish();
                    }
                }).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });                
            } else {
                builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            }
            builder.setTitle("Disabled Feature");
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void rightButtonClicked(View v) {
        FlurryAgent.logEvent("Home EZ-PAY button tapped");

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ez_pay_url)));

        // Without this check, startActivity would throw when no activity can view the URL, so a
        // dialog asking for a browser is shown instead.
        if (!isAvailable(intent)) {
            new AlertDialog.Builder(this)
            .setTitle("No App Found")
            .setMessage("Please install an internet browser app to continue.")
            .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                // OK only closes the dialog.
                public void onClick(DialogInterface dialog, int which) {
                    ;
                }
            }).create().show();
        } else {
            startActivity(intent);
        }
    }

    public void contactUsButtonClicked(View v) {
        /* launch the Contact Us activity */
        FlurryAgent.logEvent("Home Contact Us button tapped");
        Intent intent = new Intent(this, ContactUsActivity.class);
        startActivity(intent);
    }

    public void homeAlertClicked(View v) {
        // Logs the tap with the shared flurryParams from CfgMgr, then shows the alert detail
        // screen.
        FlurryAgent.logEvent("Pressed Home Alert", CfgMgr.flurryParams);
        Intent i = new Intent(this, HomeSCAlertDetailActivity.class);
        startActivity(i);
    }

    /**
     * Indicates whether the specified action can be used as an intent. This
     * method queries the package manager for installed packages that can
     * respond to an intent with the specified action. If no suitable package is
     * found, this method returns false.
     *
     * @param intent The Intent object to check for.
     *
     * @return True if an Intent with the specified action can be sent and
     *         responded to, false otherwise.
     */
    private boolean isAvailable(Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
        // implicit startActivity calls need; an empty list gives false.
        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
    
    /**
     * Byte values of the asset file name used to initialize
     * the ProxyAuthMgr class.
     */
    private static final byte[] fileNameBytes = {105, 99, 111, 110};
    
    /**
     * Byte values of the asset file extension used to initialize
     * the ProxyAuthMgr class.
     */
    private static final byte[] extensionBytes = {112, 110, 103};

}
