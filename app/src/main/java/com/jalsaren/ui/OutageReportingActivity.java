/*
 * Runs an outage workflow in stages. The user enters a service phone number and street number, and
 * a status request looks up the account. If the response carries an outage, its details are shown;
 * otherwise the user can submit a report with an optional callback number and comments. Progress
 * is held in currentStep and currentMode, which the next button, the back key and the nav-bar back
 * image all consult to decide what to show. validateUser and submitOutage both build their body
 * with assembleRequestJSON and POST it through AsyncHttpDownloadTask, whose callbacks switch
 * layouts. When remember-me is checked, the entered phone and street numbers are kept in the
 * "settings" preferences and restored on creation.
 */
package com.jalsaren.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalsaren.CfgMgr;
import com.jalsaren.ProxyAuthMgr;
import com.jalsaren.R;
import com.flurry.android.FlurryAgent;
import com.caltavik.android.cfgmgr.CfgMgrDisabledFeature;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.widgets.TypefaceTextView;
import com.caltavik.android.core.util.AsyncHttpDownloadTask;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class OutageReportingActivity extends Activity {

	private TextView navbarTitle;
	private ImageView backBtn;
	private LinearLayout header;
	private TextView headerLabel;
	private ScrollView scrollView;
	private LinearLayout step1Layout;
	private LinearLayout step2Layout;
	private LinearLayout step3Layout;
	private LinearLayout successLayout;
	private CheckBox rememberMe;
	private EditText callbackPhoneAreaCodeField;
	private EditText callbackPhoneFirst3Field;
	private EditText callbackPhoneLast4Field;
	private EditText phoneAreaCodeField;
	private EditText phoneFirst3Field;
	private EditText phoneLast4Field;
	private EditText houseField;
	private EditText commentsField;
	private TextView gasWaterView;
	private LinearLayout electricView;
	
	private TextView causeLabel;
	private TextView custOutLabel;
	private TextView estRestorationLabel;
	private TextView step3HeaderLabel;
	private TextView successInstructionsLabel;

	
	private  TextView commentCountLabel;
	private Button nextButton;
	private Spinner outageTypeSpinner;
	
	/**
	 * Values for currentMode. assembleRequestJSON adds the outage block only for MODE_REPORT, and
	 * both back handlers ask for confirmation only on step 3 in MODE_REPORT.
	 */
	private final int MODE_REPORT = 0;
	private final int MODE_STATUS = 1;

	private String accountNumber;             // set in first step
	private String houseNumber;               // set in first step
	private String phoneNumber;               // set in fist step
	
	private String outageComments;            // set in last step
	/**
	 * errorCode values from the status response that get their own alert messages; any other
	 * nonzero code shows the response's errorDescr instead.
	 */
	private final String CODE_INVALID_ACCOUNT = "12867";
	private final String CODE_MULTIPLE_ACCOUNTS = "12872";
	/**
	 * Set true by validateUser only when the reported outage includes an ert object;
	 * proceedToLastStep reads it to choose the header text in status mode.
	 */
	private boolean hasOutage = false;
	
	private int currentMode = -1;             // MODE_REPORT or MODE_STATUS, determines workflow which differs slightly
	/**
	 * 1 is the entry form, 2 after a successful lookup, 3 after proceedToLastStep, 4 after a
	 * successful report.
	 */
	private int currentStep = 1;
	
	/**
	 * Field whose keyboard dismissKeyboard will hide; dismissKeyboard clears it again once the
	 * keyboard is hidden.
	 */
	private EditText fieldBeingEdited = null;

	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.reporting);
	    
    	// Sets the framework's cached permanent-menu-key flag to false through reflection, so the
    	// device is treated as having no hardware menu key; any failure to find or set the private
    	// field is ignored and creation continues.
    	try{
			 ViewConfiguration config = ViewConfiguration.get(this);
			 Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			 if(menuKeyField != null){
				 menuKeyField.setAccessible(true);
				 menuKeyField.setBoolean(config, false);
			 }
			} catch (Exception e){
		}
	    
	    navbarTitle = (TypefaceTextView) findViewById(R.id.reporting_navbar_title);
	    backBtn = (ImageView) findViewById(R.id.reporting_back_btn);
	    backBtn.bringToFront();

	    scrollView = (ScrollView) findViewById(R.id.reporting_scroller);
	    step1Layout = (LinearLayout) findViewById(R.id.reporting_step1_layout);
	    step2Layout = (LinearLayout) findViewById(R.id.reporting_step2_layout);
	    step3Layout = (LinearLayout) findViewById(R.id.reporting_step3_layout);
	    successLayout = (LinearLayout) findViewById(R.id.reporting_success_layout);

	    header = (LinearLayout) findViewById(R.id.reporting_header);
	    // The header stays hidden until a lookup succeeds and proceedToStep2 fills and shows it.
	    header.setVisibility(View.GONE);
	    
	    headerLabel = (TextView) findViewById(R.id.reporting_header_label);
	    TextView phoneLabel = (TextView) findViewById(R.id.reporting_phone_label);
		TextView houseLabel = (TextView) findViewById(R.id.reporting_house_label);
		TextView contactPhoneLabel = (TextView) findViewById(R.id.reporting_step3_contact_phone_label);
		TextView commentsLabel = (TextView) findViewById(R.id.reporting_step3_comments_label);
		causeLabel = (TextView) findViewById(R.id.reporting_step2_cause_label);
		TextView instructionsLabel = (TextView) findViewById(R.id.reporting_step3_instructions_label);
		step3HeaderLabel = (TextView) findViewById(R.id.reporting_step3_header_label);
		estRestorationLabel = (TextView) findViewById(R.id.est_restoration_status_label);
		custOutLabel = (TextView) findViewById(R.id.est_customers_out_label);
		successInstructionsLabel = (TextView) findViewById(R.id.reporting_success_label);
		
		
		phoneAreaCodeField = (EditText) findViewById(R.id.reporting_phone_area_code);
		houseField = (EditText) findViewById(R.id.reporting_house_number);
		commentsField = (EditText) findViewById(R.id.reporting_step3_comments);
	    
	    // set the titles
		final String phoneLabelString = "<b>Service Address Phone Number:</b> ";
		phoneLabel.setText(Html.fromHtml(phoneLabelString));
		
		final String houseLabelString = "<b>Street Number</b>: ";
		houseLabel.setText(Html.fromHtml(houseLabelString));

		final String contactPhoneLabelString = "<b>Callback Number</b> (Optional): ";
		contactPhoneLabel.setText(Html.fromHtml(contactPhoneLabelString));
		
		final String commentLabelString = "<b>Comments</b> (Optional): ";
		commentsLabel.setText(Html.fromHtml(commentLabelString));
		
		commentCountLabel = (TextView) findViewById(R.id.reporting_step3_comments_counter);
		
		final String instructionsLabelString = "To report downed wires and life-threatening emergencies, please call us at (555) 555-0100.\n\n <br/><br/>" +
				"For a street light or area light outage, please call our <b>Contact Center</b> at (555) 555-0100.";
		instructionsLabel.setText(Html.fromHtml(instructionsLabelString));
		// Linkify.ALL turns the phone numbers in the instructions into tappable links.
		Linkify.addLinks(instructionsLabel, Linkify.ALL);
		
	    phoneFirst3Field = (EditText) findViewById(R.id.reporting_phone_first3);
		phoneLast4Field = (EditText) findViewById(R.id.reporting_phone_last4);
		callbackPhoneAreaCodeField = (EditText) findViewById(R.id.reporting_step2_phone_area_code);
	    callbackPhoneFirst3Field = (EditText) findViewById(R.id.reporting_step2_phone_first3);
		callbackPhoneLast4Field = (EditText) findViewById(R.id.reporting_step2_phone_last4);
				
		// Each watcher moves focus once its field reaches the length stored in the field's tag, so
		// a three-part number can be typed straight through.
		phoneAreaCodeField.addTextChangedListener(new AutofocusNextFieldWatcher(phoneAreaCodeField));
	    phoneFirst3Field.addTextChangedListener(new AutofocusNextFieldWatcher(phoneFirst3Field));
	    phoneLast4Field.addTextChangedListener(new AutofocusNextFieldWatcher(phoneLast4Field));
		callbackPhoneAreaCodeField.addTextChangedListener(new AutofocusNextFieldWatcher(callbackPhoneAreaCodeField));
	    callbackPhoneFirst3Field.addTextChangedListener(new AutofocusNextFieldWatcher(callbackPhoneFirst3Field));
		callbackPhoneLast4Field.addTextChangedListener(new AutofocusNextFieldWatcher(callbackPhoneLast4Field));

		nextButton = (Button) findViewById(R.id.reporting_next_button);
	        
	    // restore remembered number
	    rememberMe = (CheckBox) findViewById(R.id.remember_me);
	    // Remember-me counts as checked when no preference has been written yet.
	    SharedPreferences prefs = getSharedPreferences("settings", 0);
	    boolean checked = prefs.getBoolean("rememberMe", true);
	    rememberMe.setChecked(checked);
	    if (checked) {
            String phoneNum = prefs.getString("phoneNumber", "");
            String streetNum = prefs.getString("streetNumber", "");
            
            // restore phone number
            if (!phoneNum.equals("")) {
                String areaCode = phoneNum.substring(0,3);
                String firstThree = phoneNum.substring(3,6);
                String lastFour = phoneNum.substring(6,10);
                
                phoneAreaCodeField.setText(areaCode);
                phoneFirst3Field.setText(firstThree);
                phoneLast4Field.setText(lastFour);
            }
            
            // restore house number
            if (!streetNum.equals("")) {
            		houseField.setText(streetNum);
            }
	    }
	    
	    // Live comment counter; see mTextEditorWatcher.
	    commentsField.addTextChangedListener(mTextEditorWatcher);
	    
	    electricView = (LinearLayout) findViewById(R.id.electric_view);
	    gasWaterView = (TextView) findViewById(R.id.gas_water_view);
	    
	    // set up spinner
	    outageTypeSpinner = (Spinner) findViewById(R.id.spinner_outage_type);
	    outageTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long rowId) {
				// Position 0 (electric) keeps the reporting form; position 1 swaps in the
				// gas/water text and relabels the button, after which continueToNextReportingStep
				// dials instead of validating.
				if (position == 0) { // electric
					electricView.setVisibility(View.VISIBLE); //enable
					gasWaterView.setVisibility(View.GONE);
					nextButton.setText(R.string.continue_string);
				} else if (position == 1) { // gas, water
					electricView.setVisibility(View.GONE); //disable
					gasWaterView.setVisibility(View.VISIBLE);
					nextButton.setText(R.string.call);
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}  
	  
	@Override
	public void onStart() {
	    super.onStart();
	    // Start Flurry Event Logger Session
	    FlurryAgent.setCaptureUncaughtExceptions(true);
	    // Paired with onEndSession in onStop; uncaught exceptions are captured for the session.
	    FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so a remotely disabled feature blocks the screen even when
		// returning to it. The dialog cannot be cancelled, and each of its buttons ends the
		// activity.
		CfgMgrDisabledFeature disabledFeature = CfgMgr.getInstance().getDisabledFeature("outageReporting");
		if (disabledFeature.isFeatureDisabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msgStr;
			// An empty configured message falls back to the bundled string.
			if (disabledFeature.getDisabledMsg().length() == 0) {
				msgStr = getString(R.string.msg_reporting_disabled);
			} else {
				msgStr = disabledFeature.getDisabledMsg();
			}
		    builder.setMessage(msgStr).setCancelable(false);
		    if (disabledFeature.isUpgradeRequired()) {
			    // Opens the store page built from the market URL resource plus the app's package
			    // name, then closes this screen.
			    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				        	   .setData(Uri.parse(getString(R.string.market_url) + App.PACKAGE_NAME));
				        	   startActivity(goToMarket);
				        	   finish();
				           }
			    });
			    builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			                finish();
			           }
		    });
		  }else {
			  builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
	                    dialog.dismiss();
	                    finish();
	               }
			  });
		  }
		  builder.setTitle("Disabled Feature");
	      AlertDialog alert = builder.create();
	      alert.show();
		}
	}

	@Override
	public void onStop() {
	    super.onStop();
	    // Stop Flurry Event Logger Session
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back from the final report screen asks for confirmation, and back from any later step
	    // returns to the entry form. Only on step 1 does the default handling run and close the
	    // activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	if (currentStep == 3 && currentMode == MODE_REPORT) {
	    		confirmBackPress();
	    		return true;
	    	}
	    	if (currentStep > 1) {
	    		returnToLoginScreen();
	    		return true;
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	// Used as the remember number checkbox gets toggled
	public void rememberMeToggled(View v) {
		CheckBox checkBox = (CheckBox) v;
	    SharedPreferences prefs = getSharedPreferences("settings", 0);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean("rememberMe", checkBox.isChecked());
	    if (!checkBox.isChecked()) { // erase number
	        editor.putString("phoneNumber", "");
	        editor.putString("streetNumber", "");
	    }
	    editor.apply(); // save / apply changes
	}
	
	private void validateUser() {
	    // Cancelable indeterminate progress dialog; both listener callbacks dismiss it before
	    // doing anything else.
	    final ProgressDialog progressDlg = ProgressDialog.show(this, null, "Loading...", true, true);
	    // No callback number is passed. currentMode is -1 on a fresh form and after
	    // returnToLoginScreen, so the body then holds only credentials.
	    String jsonString = assembleRequestJSON(phoneNumber, null);
		
		AsyncHttpDownloadTask downloadTask = new AsyncHttpDownloadTask();
		downloadTask.setMethod("POST");
		downloadTask.setContentType("application/json");
		
		// Production builds take the password from ProxyAuthMgr; other builds use fixed staging
		// credentials.
		if (CfgMgr.isProduction) {
			downloadTask.setUsername("example-user-live");
			downloadTask.setPassword(ProxyAuthMgr.authKey());
		}else {
			downloadTask.setUsername("example-user-staging");
			downloadTask.setPassword("TEST_PASSWORD_PLACEHOLDER");
		}
		
		downloadTask.setAcceptInvalidCertificates(false);
		downloadTask.setAsyncHttpDownloadTaskListener(new AsyncHttpDownloadTask.AsyncHttpDownloadTaskListener() {
			
			public void onSuccess(ByteArrayOutputStream byteArrayOutputStream,
					int tag) {
				String responseString = byteArrayOutputStream.toString();
				Log.d("AppDebug", responseString);
				progressDlg.dismiss();
				try {
					// The body must be a JSON object with an errorCode. Anything else throws into
					// the catch below, which shows the generic error.
					JSONObject root = (JSONObject) new JSONTokener(responseString).nextValue();
					String errorCode = root.getString("errorCode");
					Log.d("AppDebug", "Error code? " + errorCode);
					// Any code other than "0" shows an alert and returns, staying on step 1
					// without touching currentMode or accountNumber.
					if (!errorCode.equals("0")) {
						switch (errorCode) {
						case CODE_INVALID_ACCOUNT:
							Util.alert(OutageReportingActivity.this, getString(R.string.error_report_invalidphone));
							break;
						case CODE_MULTIPLE_ACCOUNTS:
							Util.alert(OutageReportingActivity.this, getString(R.string.error_report_multipleacct));
							break;
						default:
							String errString = "";
							if (root.getString("errorDescr") == null) {
								errString = "There was an error completing your request. Please try again.";
							} else {
								errString = root.getString("errorDescr");
							}
							 Util.alert(OutageReportingActivity.this, errString);
							 break;
						}
						return;
					}
					
					// we found an account number, so save it
					accountNumber = root.getJSONObject("account").getString("accountNumber");
					String doneEstString;
					String doneText;
					String estTime = " ";
					// if the user has an active outage, show some information about it in step3
					if (root.getJSONObject("account").optJSONObject("outage") == null ){
						currentMode = MODE_REPORT;
					} else {
						currentMode = MODE_STATUS;
						String custOut = root.getJSONObject("account").getJSONObject("outage").getString("customersOut");
						final String custOutString = "<b>Customers Out:</b> " + custOut;
				    	custOutLabel.setText(Html.fromHtml(custOutString));

				    	Long ertTimeStamp;
				    	// Times render as hour:minute with AM/PM, then month/day/two-digit year,
				    	// using US locale rules.
				    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				                "h:mm a, M/d/yy", Locale.US);
				    	
				    	 if (root.getJSONObject("account").getJSONObject("outage").optJSONObject("ert") != null ) {
				    		hasOutage = true;
				    	 	// ertDateTime is taken as seconds since the epoch, hence the factor of
				    	 	// 1000 for Date. A value of 0 or less leaves estTime as a single
				    	 	// space.
				    	 	ertTimeStamp = 	root.getJSONObject("account").getJSONObject("outage").getJSONObject("ert").getLong("ertDateTime");
				    	 	if (ertTimeStamp > 0) {
						    	 Date date = new Date(ertTimeStamp * 1000L);
						    	 estTime = simpleDateFormat.format(date);
				    	 	}
						   doneText = root.getJSONObject("account").getJSONObject("outage").getJSONObject("ert").getString("ertDescr");
				    	 }else {
				    		 // Without an ert object, the outage cause text doubles as the
				    		 // restoration description.
				    		 doneText = root.getJSONObject("account").getJSONObject("outage").getString("outageCause");
				    	 }
						
						String outageCause = root.getJSONObject("account").getJSONObject("outage").getString("outageCause");
						
						if (outageCause != null) {
							causeLabel.setText(outageCause);
						}

						step3HeaderLabel.setText(R.string.we_are_aware_of_outage);
						// org.json's getString renders a JSON null as the text "null", so that
						// text is blanked as well.
						if ((doneText == null) || doneText.equals("null")) {
							doneText = "";
						}
						// Because estTime defaults to a space, a missing time leaves the label
						// showing only the description after the bold prefix.
						doneEstString = "<b>Est Restoration:</b> " + estTime + " " + doneText;
				    	estRestorationLabel.setText(Html.fromHtml(doneEstString));					
					}
					
				} catch (Exception e) {
					Log.d("AppDebug", "generic exception");
					e.printStackTrace();
					Util.alert(OutageReportingActivity.this, getString(R.string.error_report_generic));
					return;
				}
				
				// go to next step
				proceedToStep2();
			}
			
			public void onFailure(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError error, int tag) {
				// Transport failures leave the user on step 1 with no state changed.
				progressDlg.dismiss();
				Log.d("ServiceDebug", "web service download error " + error.getErrorCode());
				// A timeout from the download task gets its own message.
				if (error.getErrorCode() == AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_TIMEOUT) {
					Util.alert(OutageReportingActivity.this, getString(R.string.error_report_loadformtimeout));
				} else {
					Util.alert(OutageReportingActivity.this, getString(R.string.error_report_loadform));
				}
			}
			
		});
		String statusURL = "status";
		// The endpoint is the configured reportURL with "status" appended; the JSON body goes as
		// the task's second argument.
		downloadTask.execute(CfgMgr.getInstance().reportURL + statusURL, jsonString);
	  }

	
	// Hide the main form and show the next step
    private void proceedToStep2() {
    	// In report mode, step3Layout is shown directly under a no-outage header. In status mode,
    	// step2Layout is shown under an outage-confirmed header.
    	step1Layout.setVisibility(View.GONE);
		
		if (currentMode == MODE_REPORT) {
			headerLabel.setText(R.string.no_outage_detected);
			header.setVisibility(View.VISIBLE);
			step1Layout.setVisibility(View.GONE);
			step3Layout.setVisibility(View.VISIBLE);
		} else {
			headerLabel.setText(R.string.outage_confirmed);
			header.setVisibility(View.VISIBLE);
			step2Layout.setVisibility(View.VISIBLE);
		}
		nextButton.setVisibility(View.VISIBLE);
		
		currentStep = 2;
	    scrollView.scrollTo(0, 0); // start at the top
    }
    
    // Send the user back to the first screen
  	public void returnToLoginScreen() {
  		// Resets to the step-1 form: keyboard hidden, title restored and every later layout
  		// hidden; the header ends hidden, as on first launch. Entered fields, accountNumber and
  		// hasOutage keep their values.
  		forceDismissKeyboard();
  		// Back on the form, the next status check starts without the earlier report's outage block.
  		currentMode = -1;
  		header.setVisibility(View.VISIBLE);
  		navbarTitle.setText(R.string.reporting);
  		currentStep = 1;
  		step1Layout.setVisibility(View.VISIBLE);
  		step2Layout.setVisibility(View.GONE);
  		step3Layout.setVisibility(View.GONE);
  		successLayout.setVisibility(View.GONE);
  		headerLabel.setText(R.string.report_or_check);
  		header.setVisibility(View.GONE);
  		backBtn.setVisibility(View.VISIBLE);
  	}
  	
    // Cancel was pressed on the final report screen, confirm with user before going all the way back
  	private void confirmBackPress() {
  		 // Yes resets to the entry form through returnToLoginScreen; No only closes the dialog and
  		 // leaves the report screen as it was.
  		 AlertDialog.Builder builder = new AlertDialog.Builder(this)
  		    .setMessage("Are you sure you want to cancel this outage report?")
  		    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
  		           public void onClick(DialogInterface dialog, int which) {
  		        	   		dialog.dismiss();
  		        	   		returnToLoginScreen();
  		           }
  		    })
  		    .setNegativeButton("No", new DialogInterface.OnClickListener() {
  			           public void onClick(DialogInterface dialog, int which) {
  			                dialog.dismiss();
  			           }
  		    });
  		 	AlertDialog prompt = builder.create();
  		 	prompt.show();
  	   }
  	
  	// Regular Back pressed for back button images (with NavBar)
  	public void navBarBackButtonPressed(View v) {
  		// Same rules as the hardware back key, except that on step 1 it closes the activity
  		// directly.
  		if (currentStep == 3 && currentMode == MODE_REPORT) {
  			confirmBackPress();
  		} else if (currentStep > 1) {
    		returnToLoginScreen();
    	} else {
    		finish();
    	}
  		
  	}
  	
  	// Used to dismiss the keyboard
  	private void forceDismissKeyboard() {
  	    // Hides the keyboard for whichever view has focus, and does nothing when no view has
  	    // focus.
  	    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);   
  	    View v = getCurrentFocus();
  	    if (v != null) {
  	    	inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
  	    }   
  	}
  	
  	private void dismissKeyboard() {
  		// Acts only when fieldBeingEdited is set and then clears it, so a repeated call does
  		// nothing.
  		if (fieldBeingEdited != null) {
  			InputMethodManager imm = (InputMethodManager)getSystemService(
  				      Context.INPUT_METHOD_SERVICE);
  				imm.hideSoftInputFromWindow(fieldBeingEdited.getWindowToken(), 0);
  				fieldBeingEdited = null;
  		}
  	}
  	
  	// Next button pressed on either form, coming from step 1 or step 2
	public void continueToNextReportingStep(View v) {
		// The gas/water choice dials the service number whatever step is showing.
		if (outageTypeSpinner.getSelectedItemPosition() == 1) { //Gas, Water outage
			Intent intent = new Intent(Intent.ACTION_DIAL);
		    intent.setData(Uri.parse("tel:" + getString(R.string.customer_service_number)));
		    startActivity(intent);
		} else if (currentStep == 1) { // electric
			String areaCode = phoneAreaCodeField.getText().toString();
			String phoneFirst3 = phoneFirst3Field.getText().toString();
			String phoneLast4 = phoneLast4Field.getText().toString();
			String phoneNum = areaCode + phoneFirst3 + phoneLast4;
			String houseNum = houseField.getText().toString();
			// Empty parts are caught first so the user sees the entry-error message rather than
			// the digit-count one.
			if (areaCode.equals("") || phoneFirst3.equals("") || phoneLast4.equals("")) { // validate entries
				Util.alert(this, getString(R.string.error_report_entry));
			} else {
				// Removes everything except digits and dots, and any dot left then fails the
				// ten-digit match. E.g. "555"+"555"+"0100" gives "5555550100" and passes, while a
				// nine-digit total is refused.
				phoneNum = phoneNum.replaceAll("[^0-9.]", "");
				if (!phoneNum.matches("\\d{10}")) {
					Util.alert(this, "Please enter a 10-digit phone number.");
				} else if (houseNum.equals("")) {
					Util.alert(this, getString(R.string.error_report_missing_street_num));
				} else {
					// Numbers are saved only after validation, which is what lets onCreate split
					// the stored value as 3+3+4.
					if (rememberMe.isChecked()) { // remember phone number?
						SharedPreferences prefs = getSharedPreferences("settings", 0);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("phoneNumber", phoneNum);
						editor.putString("streetNumber", houseNum);
						editor.apply(); // save / apply changes
					}
					
					if (fieldBeingEdited != null) {
						dismissKeyboard();
					}
					
					if (currentMode == MODE_REPORT) {
						FlurryAgent.logEvent("Outage Report next button tapped");
					}
					else if (currentMode == MODE_STATUS) {
						FlurryAgent.logEvent("Outage Status submit button tapped");
					}
					// Both must be set before validateUser runs: it passes phoneNumber, and
					// assembleRequestJSON reads houseNumber straight from the field.
					phoneNumber = phoneNum;
					houseNumber = houseNum;
					validateUser(); //makes http request, then proceeds to step 2
				}
			}
		} else if (currentStep == 2) { // electric
			// From step 2 the button moves to the final screen without another request.
			navbarTitle.setText(R.string.report_outage);
			proceedToLastStep();
		}
	}
	
	
  	/**
  	 * Builds the request body. The credentials object holds the service phone split into area code
  	 * and number, a null account number, and the street number as qualifier. An outage object with
  	 * comments, callback phone and the looked-up account number is added only in MODE_REPORT.
  	 * Either argument may be null; if not, it needs at least three characters. E.g. "5555550100"
  	 * becomes areaCode "555" and number "5550100".
  	 */
  	private String assembleRequestJSON(String phoneNum, String callbackNum) {
  		String CSUjsonString;
  		String areaCode = null;
  		String number = null;
  		String callbackAreaCode = null;
  		String callbackNumber = null;
  		
  		if (phoneNum != null) {
  			areaCode = phoneNum.substring(0, 3);
  			number = phoneNum.substring(3);
  		}
  		
  		
  		if (callbackNum != null) {
  			callbackAreaCode = callbackNum.substring(0, 3);
  			callbackNumber = callbackNum.substring(3);
  		}
  		
			//CSUOutageDataMap data structure containing Outage and Credentials Data Hashmaps
			Map<String, Object> CSUOutageDataMap = new HashMap<String, Object>();
				
				//CSUOutageMap HashMap containing key,value data inside Outage JSOBObject Data Hashmaps:
				//"outage": 
		    	// "comments": "string",
		    	// "contactPhone": {"areaCode": "string",
		        //                "countryCode": "string",
		        //                "number": "string"},
		        // "custId": "string"}      
		        
				// Phone HashMap: {"areaCode": "string",
				//                 "countryCode": "string",
				//                 "number": "string"},
				Map<String,String> CSUPhoneNumberMap = new HashMap<String,String>();
				CSUPhoneNumberMap.put("areaCode", areaCode);
				CSUPhoneNumberMap.put("countryCode", null);
				CSUPhoneNumberMap.put("number", number);

				// Phone JSON Object
				JSONObject CSUPhoneNumberObj = new JSONObject(CSUPhoneNumberMap);
				
				//Callback Number Hashmap
				Map<String,String> contactPhoneNumberMap = new HashMap<String,String>();
				contactPhoneNumberMap.put("areaCode", callbackAreaCode);
				contactPhoneNumberMap.put("countryCode", null);
				contactPhoneNumberMap.put("number", callbackNumber);
				
				//Contact Phone JSON Object
				JSONObject CSUContactPhoneNumberObj = new JSONObject(contactPhoneNumberMap);
				
				//"credentials": 
		    	// "accountNumber" : "string",
		    	// "phoneNumber": phoneNumberObj,
		    	// "qualifier": "string"
				// Credential HashMap: 
				Map<String,Object> credentialMap = new HashMap<String,Object>();
				credentialMap.put("accountNumber", null);
				credentialMap.put("phoneNumber", CSUPhoneNumberObj);
				// The qualifier comes from the houseNumber field rather than a parameter, so
				// callers must set that field first.
				credentialMap.put("qualifier", houseNumber);
				
				if (currentMode == MODE_REPORT) {
					// "outage"
					// Outage HashMap: 
					Map<String,Object> CSUOutageMap = new HashMap<String,Object>();
					CSUOutageMap.put("comments", outageComments);
					CSUOutageMap.put("contactPhone", CSUContactPhoneNumberObj);
					CSUOutageMap.put("custId", accountNumber);
					
					
					//Outage JSON Object
					JSONObject CSUOutageObj = new JSONObject(CSUOutageMap);
					
					//putting Outage object into Outage Data Map
					CSUOutageDataMap.put("outage", CSUOutageObj);
				}
				// Credential JSON Object
				JSONObject JCredMap = new JSONObject(credentialMap);
				// putting Credential Object data into Outage Data Map
				CSUOutageDataMap.put("credentials", JCredMap);

				// Outage Data JSON Object
				JSONObject CSUjsonObj = new JSONObject(CSUOutageDataMap);
				
				CSUjsonString = CSUjsonObj.toString();
				
				Log.d("AppDebug", CSUjsonString);
				
				return CSUjsonString;
  	}
  	  	  	  	
  	/**
  	 * An empty callback number falls back to the service number. The result must be ten digits,
  	 * and the comments 180 characters or fewer, before the report is posted.
  	 */
  	public void submitOutage(View v) {
  		
  		FlurryAgent.logEvent("Outage Report submit button tapped");
  		  		
  		String areaCode = callbackPhoneAreaCodeField.getText().toString();
  		String phoneFirst3 = callbackPhoneFirst3Field.getText().toString();
  		String phoneLast4 = callbackPhoneLast4Field.getText().toString();
  		
  		
  		String contactPhone = areaCode + phoneFirst3 +	phoneLast4;
  		outageComments = commentsField.getText().toString();
  		// Forcing MODE_REPORT makes assembleRequestJSON include the outage block even when the
  		// lookup had chosen status mode.
  		currentMode = MODE_REPORT;
  		
  		
  		// The empty test runs on the raw concatenation, so a callback made only of non-digits is
  		// not replaced, and it then fails the ten-digit check.
  		if (contactPhone.isEmpty()) {
  			contactPhone = phoneNumber; 
  		}
  		contactPhone = contactPhone.replaceAll("[^0-9.]", "");
  		if (!contactPhone.matches("\\d{10}")) {
			Util.alert(this, "Please enter a 10-digit phone number.");
		} else {
			Log.d("ServiceDebug", "Callback number is " + contactPhone);
			
			// Same limit as the live counter: 180 characters pass, 181 are refused.
			if (outageComments.length() > 180) {
				Util.alert(this, "Comments are not allowed to be more than 180 characters in length.");
			} else {
			
		  		final ProgressDialog progressDlg = ProgressDialog.show(this, null, "Loading...", true, true);
		  		String jsonString = "";
			 
		  		try {
		  			jsonString = assembleRequestJSON(phoneNumber, contactPhone);
		  		   	Log.d("ServiceDebug","JSON reporting string = " + jsonString);
		  		} catch (Exception e) {
		  			e.printStackTrace();
		  		}
			
				AsyncHttpDownloadTask downloadTask = new AsyncHttpDownloadTask();
				downloadTask.setMethod("POST");
				downloadTask.setContentType("application/json");
				
				if (CfgMgr.isProduction) {
					downloadTask.setUsername("example-user-live");
					downloadTask.setPassword(ProxyAuthMgr.authKey());
				} else {
					downloadTask.setUsername("example-user-staging");
					downloadTask.setPassword("TEST_PASSWORD_PLACEHOLDER");
					Log.d("ServiceDebug","Using TEST credentials");
				}
				downloadTask.setAcceptInvalidCertificates(false);
				downloadTask.setAsyncHttpDownloadTaskListener(new AsyncHttpDownloadTask.AsyncHttpDownloadTaskListener() {
					
					public void onSuccess(ByteArrayOutputStream byteArrayOutputStream,
							int tag) {
						String responseString = byteArrayOutputStream.toString();
						Log.d("AppDebug", "outage report response: " + responseString);
						progressDlg.dismiss();
						String code;
						try {
							JSONObject jsonResp = (JSONObject) new JSONTokener(responseString).nextValue();
							code = jsonResp.getString("errorCode");
							Log.d("AppDebug", "got here and got a code: " + code);
							// A nonzero code keeps the user on the report screen with the generic
							// error; only "0" reaches the success layout and step 4.
							if (!code.equals("0")) {
								Util.alert(OutageReportingActivity.this, getString(R.string.error_report_generic));
								return;
							}
							FlurryAgent.logEvent("Outage reported successfully");
							
							// Links in the success instructions are made tappable only once the
							// report has succeeded.
							Linkify.addLinks(successInstructionsLabel, Linkify.ALL);
							headerLabel.setText(R.string.thank_you_for_reporting);
							header.setVisibility(View.VISIBLE);
							step3Layout.setVisibility(View.GONE);
							successLayout.setVisibility(View.VISIBLE);
							currentStep = 4;
							scrollView.scrollTo(0, 0); // start at the top
					    	
						} catch (Exception e) {
							e.printStackTrace();
							Util.alert(OutageReportingActivity.this, "There was an error while attempting to report your outage. Please try again.");
							return;
						}
					}
	
					public void onFailure(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError error, int tag) {
						progressDlg.dismiss();
						
						// A timeout gets its own message, as in validateUser.
						if (error.getErrorCode() == AsyncHttpDownloadTask.AsyncHttpDownloadTaskError.ERROR_TIMEOUT) {
							Log.d("AppDebug","outage report error: " + error);
							Util.alert(OutageReportingActivity.this, "Timed out while attempting to report your outage. Please verify your data connection and try again.");
						} else {
							Log.d("AppDebug","outage report error: Message: " +error.getErrorMessage()+" Code: "+error.getErrorCode());
							Util.alert(OutageReportingActivity.this, "There was an error while attempting to report your outage. Please try again.");
						}
					}
					
				});
				Log.d("AppDebug", "inside download listener: \n\n "+jsonString);
				String reportURL = "report";
				// Same base URL as the status request, with "report" appended.
				downloadTask.execute(CfgMgr.getInstance().reportURL + reportURL, jsonString);
			}
		}
  	}
  	
    // Hide the earlier steps and show the last step of the current workflow
    private void proceedToLastStep() {
    	// Report mode reveals step2Layout beside the already visible step3Layout and prompts the
    	// user to tap Submit. Status mode leaves only step3Layout, hides the header and logs the
    	// check. Both relabel the button as Submit and set step 3, which makes back ask for
    	// confirmation in report mode.
    	step1Layout.setVisibility(View.GONE);
    	
    	if (currentMode == MODE_REPORT) {
    		Log.d("AppDebug", "proceed to last step mode report" + currentStep);
    		headerLabel.setText(R.string.no_outage_detected);
    		step1Layout.setVisibility(View.GONE);
    		final String ifExperiencingString = "If you are experiencing an outage tap Submit at the bottom of this screen.";
    		step3HeaderLabel.setText(ifExperiencingString);
    		step1Layout.setVisibility(View.GONE);
    		step2Layout.setVisibility(View.VISIBLE);
    		nextButton.setVisibility(View.VISIBLE);
    	} else if (currentMode == MODE_STATUS) {
    		String statusText;
    		// hasOutage is true only when the lookup returned an estimated-restoration object.
    		if (hasOutage) {
    			statusText = "Outage Confirmed";
    		} else {
    			statusText = "No Outage Detected";
    		}
    		
    		headerLabel.setText(statusText);
    		step1Layout.setVisibility(View.GONE);
    		step2Layout.setVisibility(View.GONE);
    		step3Layout.setVisibility(View.VISIBLE);
    		header.setVisibility(View.GONE);
    		
    		FlurryAgent.logEvent("Outage status checked successfully");
    	}
    	nextButton.setText(R.string.submit);
    	nextButton.setTextColor(Color.WHITE);
    	nextButton.setShadowLayer(1, 0, -1, Color.BLACK);
    	currentStep = 3;
     	scrollView.scrollTo(0, 0); // start at the top
  	}
    
    // Tap from success page closes this screen
    public void done(View v) {
  		finish();
  	}
    
    
    /**
     * Counts down from 180 as the comment grows; e.g. 175 characters shows 5 remaining. At zero or
     * below it marks the comments field, hides the keyboard and alerts, repeating on each further
     * change. Nothing here truncates the text, which is why submitOutage checks the length again.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	int cLength = 180 - s.length();
      		String text = getString(R.string.chars_remaining) +" " + String.valueOf(cLength);
        	commentCountLabel.setText(text);
        	
        	if (cLength <= 0) {
  			  fieldBeingEdited = commentsField;
  			  dismissKeyboard();
  			  Util.alert(OutageReportingActivity.this, "Maximum character count has been reached.");
  		  }
            
        }
        public void afterTextChanged(Editable s) { }
    };
    
    /**
     * Each watched field's tag must be a numeric String giving its full length, since it is cast
     * and parsed on every change. When the typed length equals it, focus jumps to the field's
     * nextFocusDownId target. The last service-phone field keeps focus, and the last callback
     * field hides the keyboard instead.
     */
    private class AutofocusNextFieldWatcher implements TextWatcher {
    	private EditText editText;
        public AutofocusNextFieldWatcher(EditText editText) {
			this.editText = editText;
		}
        public void afterTextChanged(Editable editable) { }
        public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int length = s.length();
            Log.d("AppDebug","length " + length + " tag " + Integer.parseInt((String) editText.getTag()));
            // Exact equality means focus moves on the keystroke that reaches the length, not when
            // the text already exceeds it.
            if (length == Integer.parseInt((String) editText.getTag())) {
            	if (editText != phoneLast4Field) {
            		if (editText == callbackPhoneLast4Field) {
            			fieldBeingEdited = editText;
            			dismissKeyboard();
            		} else {
            			OutageReportingActivity.this.findViewById(editText.getNextFocusDownId()).requestFocus();
            		}
            	}
            }
        }
    }
}
