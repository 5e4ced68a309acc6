/*
 * Shows a contact screen whose phone, e-mail and web entries open the dialer, a mail composer or a
 * browser, and logs each tap as an analytics event. The default contact_us layout is used unless a
 * subclass sets layoutId before onCreate runs. The analytics session follows onStart and onStop.
 * The timed Contact Page event starts only through startFlurryEvent and ends on pause, on stop or
 * through stopFlurryEvent.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.Util;

public class ContactUsActivity extends Activity implements TabsActivity.FlurryActivity {

	/**
	 * A negative value means R.layout.contact_us is used; any other value is taken as a layout
	 * resource id.
	 */
	protected int layoutId = -1;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutId < 0) {
        	this.setContentView(R.layout.contact_us);
        } else {
        	this.setContentView(layoutId);
        }
		// getIdentifier returns 0 when no id named contactus_version exists in this package, so
		// the label is touched only when that resource is defined. Even then, findViewById returns
		// null if the current layout does not contain it.
		int versionLabelId = getResources().getIdentifier("contactus_version", "id", getPackageName());
		if (versionLabelId != 0) {
			TextView versionLabel = (TextView) findViewById(R.id.contactus_version);
			if (versionLabel != null) {
				// Appends the version to whatever text the layout already gives the label.
				versionLabel.setText(versionLabel.getText() + CfgMgr.APP_VERSION);
			}
		}
    }

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(true);
		// Unlike HomeActivity, no timed event is begun here; the Contact Page event comes only
		// from startFlurryEvent.
		FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
    }

    /**
     * Called when the activity is no longer visible.
     */
    @Override
    public void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent("Contact Page");
		FlurryAgent.onEndSession(this);
    }

    /**
     * Called when the activity loses focus.
     */
    @Override
    public void onPause() {
	    super.onPause();
		FlurryAgent.endTimedEvent("Contact Page");
    }

    /**
     * Dials the number shown in the tapped TextView. A number containing " ext. " is split: for
     * example, "555-0100 ext. 42" becomes "555-0100,,,,,42", where each comma is a dialer pause
     * before the extension digits. The action then switches to ACTION_CALL, which places the call
     * directly and needs the CALL_PHONE permission.
     */
    public void phoneLinkClicked(View v) {
    	TextView textView = (TextView)v;
    	String phoneNumber = textView.getText().toString();
    	FlurryAgent.logEvent("Selected Phone Number: " + phoneNumber, Util.getDeviceInfo());
    	String action = Intent.ACTION_DIAL;
    	String extString = " ext. ";
    	int extIndex = phoneNumber.indexOf(extString);
    	if (extIndex != -1) {
    		String ext = phoneNumber.substring(extIndex + extString.length());
    		phoneNumber = phoneNumber.substring(0, extIndex);
    		phoneNumber = phoneNumber + ",,,,," + ext;
    		action = Intent.ACTION_CALL;
    	}
    	// This runs after the extension split, so the letters of the " ext. " marker are already
    	// gone and are not converted.
    	phoneNumber = Util.convertPhoneLettersToNumbers(phoneNumber);
		Log.d("ifactor", "dialing " + phoneNumber);

    	String uri = "tel:" + phoneNumber;
    	Intent intent = new Intent(action, Uri.parse(uri));
    	startActivity(intent);
    }

    /**
     * Opens a mail composer addressed to the tapped TextView's text, with a fixed subject and a
     * body that leaves blank lines above the app version, device model and OS version.
     */
    public void emailLinkClicked(View v) {
    	TextView tv = (TextView) v;
    	FlurryAgent.logEvent("Selected Email Link: " + tv.getText().toString(),
    			Util.getDeviceInfo());
    	
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	emailIntent.setType("plain/text");
    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
    			new String[] { tv.getText().toString() } );
    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
    			getString(R.string.feedback_email_subject));
    	emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\nApp version: "
						+ CfgMgr.APP_VERSION + "\nDevice: " + Settings.DEVICE_MODEL
    					+ "\nOS version: " + Settings.OS_VERSION);
    	try {
    		startActivity(emailIntent);
    	} catch (ActivityNotFoundException e) {
    	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	    alertDialog.setMessage("No e-mail application installed or configured!");
    	    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
    	         public void onClick(DialogInterface dialog, int which) {
    	         return;
    	    }});
    	    alertDialog.setIcon(R.drawable.icon);
    	    alertDialog.show();
    	}
    }
    
    public void webLinkClicked(View v) {
    	// The URL comes from the view's tag, not its text. A view without a tag is ignored and
    	// logs nothing.
    	String url = (String)v.getTag();
    	Intent intent;
    	if (url != null) {
        	FlurryAgent.logEvent("Selected Web Link: " + url, Util.getDeviceInfo());
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	startActivity(intent);
    	}
    }
    
	@Override
	public void startFlurryEvent() {
		FlurryAgent.logEvent("Contact Page", Util.getDeviceInfo(), true);
	}

	@Override
	public void stopFlurryEvent() {
		FlurryAgent.endTimedEvent("Contact Page");
	}
    
}
