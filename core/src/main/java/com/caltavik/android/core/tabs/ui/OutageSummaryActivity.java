package com.caltavik.android.core.tabs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.model.Summary;
import com.caltavik.android.core.tabs.service.SummaryService;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;
import com.caltavik.android.core.tabs.service.parsers.SummaryParserTransport;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class OutageSummaryActivity extends ListActivity {

	protected final static String MSG_NO_OUTAGES = "There are no outages currently.";

	protected final static String MSG_NO_NETWORK = "We could not establish a network connection. Please ensure you are connected to the Internet and try again.";

	protected final static String ERR_DATA_UNAVAILABLE = "Data Unavailable";

	protected final static String MSG_DATA_UNAVAILABLE = "Summary outage data is currently unavailable. Please try again in a few minutes.";

	protected SummaryActivityHandler handler;

	protected Vector<Summary> summaries;

	/** Contains customer counts for current outage scope */
	protected String totalCustomers;

	/** Contains outage counts for current outage scope */
	protected String totalOutages;

	protected Vector<Summary> superAreas, subAreas;

	/**
	 * identifies the layout to use for each row in the summaries list
	 */
	public int summaryRowLayoutId = R.layout.summaryrow;

	protected static final int DIALOG_NO_NETWORK = 1;

	protected final String SET_LIST_MESSAGE = "SETLIST";

	protected final String SET_LIST_SUPERSUMMARIES_MESSAGE = "SETLIST_SUPERSUMS";

	protected String dateGenerated = null;

	protected int currentUpArrowId = 0, currentDownArrowId = 0;

	static protected boolean layoutOverridden = false;

	protected Toast toast;

	ArrayList<Integer> cout_itn = new ArrayList<Integer>();

	// Specifies if device has connection
	protected boolean hasConnection = false;

	// Specifies if outage data was found
	protected boolean hasData = false;

	// Specifies if outage data is currently available
	protected boolean dataAvailable = true;

	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.summary);

		// The handler is created on the main thread, so messages from the download thread are
		// handled there.
		setHandler(new SummaryActivityHandler());

		// The left tab starts selected, matching SET_LIST_MESSAGE, the message the download always
		// sends.
		findViewById(R.id.leftTab).setSelected(true);
		findViewById(R.id.rightTab).setSelected(false);

		initializeOnClickListeners();

	}

	public void onStart() {
		super.onStart();
		FlurryAgent.setCaptureUncaughtExceptions(true);
		// Each session started here ends in onStop.
		FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		if (!Settings.isProduction)
			Log.d(Settings.APP_NAME, "SummaryActivity resumed");

		// Data is reloaded on every resume, in addition to the timer's refreshes.
		reloadSummaries();
		scheduleTimer();

		super.onResume();
	}

	@Override
	protected void onPause() {
		if (!Settings.isProduction)
			Log.d(Settings.APP_NAME, "SummaryActivity paused");

		cancelTimer();

		super.onPause();
	}

	protected Dialog onCreateDialog(int id) {

		Dialog dialog;

		switch (id) {
		case DIALOG_NO_NETWORK:

			// The dialog cannot be cancelled with back; the OK button only closes it.
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
					.setMessage(MSG_NO_NETWORK).setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							});

			dialog = alertBuilder.create();
			break;

		default:
			// Unknown ids return null, so no dialog is created for them.
			dialog = null;

		}

		return dialog;
	}

	/**
	 * Schedule timer to refresh summaries refresh period specified in Settings
	 * file
	 */
	private void scheduleTimer() {
		int delay, interval;
		// The interval is in milliseconds, e.g. 300000 logs "5 minutes". Zero or a negative value
		// turns auto refresh off and creates no timer.
		delay = interval = Settings.getSummaryRefreshInterval();
		if (delay > 0) {

			if (!Settings.isProduction)
				Log.i(Settings.APP_NAME,
						"Scheduling auto refresh timer for every " + delay
								/ 60 / 1000 + " minutes..");

			// A new timer is created on every resume; onPause cancels it, so only one runs while
			// the screen is visible.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					scheduledReload();
				}
			},
			// First run after one interval
					delay,
					// Then repeat with this interval
					interval);
		}
	}

	/** Stop timer refreshing summaries */
	private void cancelTimer() {
		// The field is not cleared after cancel. Cancelling a timer that has already been
		// cancelled has no effect.
		if (timer != null)
			timer.cancel();

		if (!Settings.isProduction)
			Log.i(Settings.APP_NAME, "Cancelling auto refresh timer..");
	}

	private Runnable scheduledReloadTick = new Runnable() {
		@Override
		public void run() {
			reloadSummaries();
		}
	};

	/**
	 * Refresh summary data. To be called after a timer trigger
	 */
	private void scheduledReload() {
		// TimerTask runs on the timer's own thread, so the reload, which shows a dialog and starts
		// a thread, is moved to the UI thread.
		runOnUiThread(scheduledReloadTick);
	}

	protected void reloadSummaries() {
		if (ConnectivityStatus.isCoverageSufficient(this)) {
			// The dialog stays open until the handler processes the download's message.
			ProgressDialog.show(this, "", "", true, false, null);
			// The download runs off the UI thread. Results come back only through the handler
			// message.
			Thread t = new GetSummariesThread();
			t.start();
		} else {
			// No download starts without coverage, so no dialog is shown and the current list
			// stays.
			showToast(MSG_NO_NETWORK);
		}
	}

	/**
	 * Used to add onClickListeners to column header TextViews used for data
	 * sorting.
	 */
	protected void initializeOnClickListeners() {

		// add zip code click listener
		if (Settings.showZipCol()) {
			TextView tv = (TextView) findViewById(R.id.header_zip_textview);
			if (tv != null && Settings.sortZipCol())
				tv.setOnClickListener(new ZipCodeOnClickListener());
		}

		// add county click listener
		if (Settings.showCountyCol()) {
			TextView tv = (TextView) findViewById(R.id.header_county_textview);
			if (tv != null && Settings.sortCountyCol())
				tv.setOnClickListener(new CountyOnClickListener());
		}

		// add utility click listener
		if (Settings.showUtilityCol()) {
			TextView tv = (TextView) findViewById(R.id.header_utility_textview);
			if (tv != null && Settings.sortUtilityCol())
				tv.setOnClickListener(new UtilityOnClickListener());
		}

		// add customers affected column click listener
		if (Settings.showCustomersAffectedCol()) {
			TextView tv = (TextView) findViewById(R.id.header_customers_affected_textview);
			if (tv != null && Settings.sortCustomersAffectedCol())
				tv.setOnClickListener(new CustomersAffectedOnClickListener());
		}

		// add customers serviced column click listener
		if (Settings.showCustomersServedCol()) {
			TextView tv = (TextView) findViewById(R.id.header_customers_served_textview);
			if (tv != null && Settings.sortCustomersServedCol())
				tv.setOnClickListener(new CustomersServedOnClickListener());
		}

		// add state column click listener
		if (Settings.showStateCol()) {
			TextView tv = (TextView) findViewById(R.id.header_state_textview);
			if (tv != null && Settings.sortStateCol())
				tv.setOnClickListener(new StateOnClickListener());
		}

		// add ETR column click listener
		if (Settings.showEtrCol()) {
			TextView tv = (TextView) findViewById(R.id.header_etr_textview);
			if (tv != null && Settings.sortEtrCol())
				tv.setOnClickListener(new ETROnClickListener());
		}
	}

	protected void showToast(CharSequence message) {
		final int duration = Toast.LENGTH_LONG;

		// Cancelling the previous toast shows the latest message at once, so repeated messages do
		// not queue.
		if (toast != null) {
			toast.cancel();
		}

		toast = Toast.makeText(getApplicationContext(), message, duration);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	protected String splitData(String data) {

		try {
			// Returns the text after the first "[" with every "]" removed, e.g. "Out [1234]" gives
			// "1234". Input with no "[" throws inside the try and comes back unchanged.
			String[] strArray = data.split("\\[");
			data = strArray[1].replace("]", "");
		} catch (Exception e) {

			e.printStackTrace();
		}

		return data;
	}

	public String formatGroupingData(int data) {
		// Groups thousands using the default locale's separator, e.g. 1234567 gives "1,234,567".
		DecimalFormat formatter = new DecimalFormat("#,###,###");
		return formatter.format(data);
	}

	public String formatGroupingData(String data) {

		// Integer.parseInt throws NumberFormatException for text that is not a plain integer,
		// including text that already has grouping separators.
		return formatGroupingData(Integer.parseInt(data));

	}

	public String formatGroupingData(long data) {
		// The value is cast to int before formatting.
		return formatGroupingData((int) data);
	}

	/**
	 * Check whether the clicked data column should be sorted in ascending or
	 * descending order. This is done by checking the ImageView arrow
	 * visibilities for the passed column.
	 * 
	 * @param upArrowImageView
	 *            The ImageView that holds the up arrow graphic for clicked
	 *            column
	 * @param downArrowImageView
	 *            The ImageView that holds the down arrow graphic for clicked
	 *            column
	 * @return Returns true if result array should be sorted in ascending order,
	 *         otherwise, it will be sorted in descending order
	 */
	protected boolean shouldBeAscending(ImageView upArrowImageView,
			ImageView downArrowImageView) {

		// The next click on a column flips its direction. An unsorted column, or one showing the
		// down arrow, sorts ascending; one showing the up arrow sorts descending.
		if (upArrowImageView.getVisibility() == View.GONE
				&& downArrowImageView.getVisibility() == View.GONE)
			// Column not sorted yet, so start with ascending order
			return true;
		else if (downArrowImageView.getVisibility() == View.VISIBLE)
			return true;
		else
			return false;
	}

	/**
	 * Set visibility of header row ImageView arrows such that the current
	 * arrow/column combination is visible. The previously active column arrow
	 * set is hidden.
	 * 
	 * @param colId
	 * @param ascending
	 */
	protected void setVisibilityOfRowArrows(int colId, boolean ascending) {
		/*
		 * Hide all arrows, then show the correct one for corresponding
		 * direction and column.
		 */

		if (Settings.showZipCol())
			showHideArrows(R.id.header_zip_up_arrow,
					R.id.header_zip_down_arrow, colId,
					R.id.header_zip_textview, ascending);

		if (Settings.showCountyCol())
			showHideArrows(R.id.header_county_up_arrow,
					R.id.header_county_down_arrow, colId,
					R.id.header_county_textview, ascending);

		if (Settings.showUtilityCol())
			showHideArrows(R.id.header_utility_up_arrow,
					R.id.header_utility_down_arrow, colId,
					R.id.header_utility_textview, ascending);

		if (Settings.showStateCol())
			showHideArrows(R.id.header_state_up_arrow,
					R.id.header_state_down_arrow, colId,
					R.id.header_state_textview, ascending);

		if (Settings.showCustomersAffectedCol())
			showHideArrows(R.id.header_customers_affected_up_arrow,
					R.id.header_customers_affected_down_arrow, colId,
					R.id.header_customers_affected_textview, ascending);

		if (Settings.showCustomersServedCol())
			showHideArrows(R.id.header_customers_served_up_arrow,
					R.id.header_customers_served_down_arrow, colId,
					R.id.header_customers_served_textview, ascending);

		if (Settings.showEtrCol())
			showHideArrows(R.id.header_etr_up_arrow,
					R.id.header_etr_down_arrow, colId, R.id.header_etr_textview,
					ascending);

	}

	// not really sorting... just showing arrow visibility so sorts will
	// work properly
	protected void showHideArrows(int upArrow, int downArrow,
			int currentColId, int colIdToCheck, boolean ascending) {

		// Both arrows of every shown column are hidden first, so at most one arrow on the whole
		// header stays visible. A column whose arrow views are missing from the layout is skipped.
		ImageView up = (ImageView) findViewById(upArrow);
		ImageView down = (ImageView) findViewById(downArrow);

		if (up == null || down == null)
			return;

		up.setVisibility(View.GONE);
		down.setVisibility(View.GONE);

		if (currentColId != colIdToCheck)
			return;

		if (ascending)
			up.setVisibility(View.VISIBLE);
		else
			down.setVisibility(View.VISIBLE);
	}

	/**
	 * Bubble sorts the first n values of an integer array into ascending
	 * order, in place.
	 * 
	 * @param a
	 *            array to be sorted
	 * @param n
	 *            number of leading values to sort
	 * @return the original indexes of the values, in their sorted order
	 */
	public static int[] ascending_srt(int[] a, int n) {

		// For a={3,1,2}, n=3, a becomes {1,2,3} and the returned indexes are {1,2,0}. Entries from
		// n onward are neither moved nor sorted, and keep their own index in b.
		int i, j, temp, tempIndex;

		// initialising the orignal array for indexing
		int[] b = new int[a.length];
		for (int l = 0; l < a.length; l++)
			b[l] = l;

		for (i = 0; i < n; i++) {
			for (j = 1; j < (n - i); j++) {
				if (a[j - 1] > a[j]) {
					temp = a[j - 1];
					tempIndex = b[j - 1];

					a[j - 1] = a[j];
					b[j - 1] = b[j];

					a[j] = temp;
					b[j] = tempIndex;
				}
			}
		}
		return b;
	}

	/**
	 * Bubble sorts the first n values of an integer array into descending
	 * order, in place.
	 * 
	 * @param a
	 *            array to be sorted
	 * @param n
	 *            number of leading values to sort
	 * @return the original indexes of the values, in their sorted order
	 */
	public static int[] desc_srt(int[] a, int n) {

		// For a={1,3,2}, n=3, a becomes {3,2,1} and the returned indexes are {1,2,0}. n must not
		// exceed a.length.
		int i, j, temp, tempIndex;

		// initialising the orignal array for indexing
		int[] b = new int[a.length];
		for (int l = 0; l < a.length; l++)
			b[l] = l;

		for (i = 0; i < n; i++) {
			for (j = 1; j < (n - i); j++) {

				if (a[j - 1] < a[j]) {
					temp = a[j - 1];
					tempIndex = b[j - 1];

					a[j - 1] = a[j];
					b[j - 1] = b[j];

					a[j] = temp;
					b[j] = tempIndex;
				}
			}
		}
		return b;
	}

	public void BackOnClickListener(View v) {
		finish();
	}

	public void TabsOnClickListener(View v) {

		int viewId = v.getId();

		if (viewId == R.id.rightTab) {
			ImageView btn = (ImageView) v;

			// Clicking the already selected tab does nothing. Otherwise the list is redrawn from
			// the cached superAreas without a new download.
			if (!btn.isSelected()) {
				btn.setSelected(true);

				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.tab_region_on));

				ImageView otherBtn = (ImageView) findViewById(R.id.leftTab);
				otherBtn.setSelected(false);

				otherBtn.setImageDrawable(getResources().getDrawable(
						R.drawable.tab_district_off));

				ProgressDialog.show(this, "", "");

				// Change the zip code header name
				TextView header = (TextView) findViewById(R.id.header_zip_textview);
				header.setText(getResources().getString(
						R.string.summary_zip_lbl2));

				Message myMessage = new Message();

				myMessage.obj = SET_LIST_SUPERSUMMARIES_MESSAGE;
				// The handler refuses to draw unless these flags are set and resets them after
				// each message, so they are raised here for this one redraw, when there is a list.
				dataAvailable = true;
				hasConnection = true;
				hasData = superAreas != null;
				handler.sendMessage(myMessage);
			}
		} else if (viewId == R.id.leftTab) {
			ImageView btn = (ImageView) v;

			if (!btn.isSelected()) {
				btn.setSelected(true);

				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.tab_district_on));

				ImageView otherBtn = (ImageView) findViewById(R.id.rightTab);
				otherBtn.setSelected(false);

				otherBtn.setImageDrawable(getResources().getDrawable(
						R.drawable.tab_region_off));

				ProgressDialog.show(this, "", "");

				// Change the zip code header name
				TextView header = (TextView) findViewById(R.id.header_zip_textview);
				// The left tab restores the original zip header label and the sub-area list.
				header.setText(getResources().getString(R.string.summary_zip_lbl));
				Message myMessage = new Message();

				myMessage.obj = SET_LIST_MESSAGE;
				// These flags are raised again for one redraw, this time of the cached subAreas.
				dataAvailable = true;
				hasConnection = true;
				hasData = subAreas != null;
				handler.sendMessage(myMessage);
			}
		}
	}

	protected String getTotalCustomers() {
		return (totalCustomers);
	}

	protected String getTotalOutages() {
		return (totalOutages);
	}

	protected Vector<Summary> getSummaries() {

		return summaries;
	}

	/**
	 * Fills each summary row with the values of the visible columns.
	 */
	protected class SummaryAdapter extends ArrayAdapter<Summary> {

		int rowId = 0;
		ArrayList<Summary> items;
		int resource;

		public SummaryAdapter(ArrayList<Summary> items, int layoutId, int id) {
			super(OutageSummaryActivity.this, layoutId, items);
			this.items = items;
			this.resource = layoutId;
			this.rowId = id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = null;

			if (convertView == null) {
				// Rows are recycled. Each shown column is written on every call, so a reused row
				// never keeps the previous item's text.
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(resource, null);
			} else {
				row = convertView;
			}

			Summary summary = getItem(position);

			// set zip value
			if (Settings.showZipCol()) {
				TextView tv = (TextView) row.findViewById(R.id.zip_txt);
				// The zip and county columns both show the area name.
				if (tv != null)
					tv.setText(summary.getAreaName());
			}

			// set county value
			if (Settings.showCountyCol()) {
				TextView tv = (TextView) row.findViewById(R.id.county_txt);
				if (tv != null)
					tv.setText(summary.getAreaName());
			}

			// set utility value
			if (Settings.showUtilityCol()) {
				TextView tv = (TextView) row.findViewById(R.id.utility_txt);
				if (tv != null)
					tv.setText(summary.getUtility());
			}

			// set state value
			if (Settings.showStateCol()) {
				TextView tv = (TextView) row.findViewById(R.id.state_txt);
				if (tv != null)
					tv.setText(summary.getState());
			}

			// set customers affected value
			if (Settings.showCustomersAffectedCol()) {
				TextView tv = (TextView) row.findViewById(R.id.affected_txt);
				String ca = summary.getCustomersOut();
				if (tv != null) {
					// A "<" count is shown as received, because formatGroupingData would fail to
					// parse it.
					if (ca.contains("<")) {
						tv.setText(ca);
					} else {
						tv.setText(formatGroupingData(ca));
					}
				}
			}

			// set customers served value
			if (Settings.showCustomersServedCol()) {
				TextView tv = (TextView) row.findViewById(R.id.served_txt);
				if (tv != null)
					tv.setText(formatGroupingData(summary.getTotalCustomers()));
			}

			// set ETR value
			if (Settings.showEtrCol()) {
				TextView tv = (TextView) row.findViewById(R.id.etr_txt);
				if (tv != null)
					tv.setText(summary.getEstimatedRestoration());
			}
			return row;
		}
	}

	public class SummaryActivityHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {

			// Only the main thread touches the list views, so the download thread hands its
			// results over through this handler. The flags are checked in a fixed order: a missing
			// connection outranks unavailable data, which outranks an empty result, and the list
			// is rebuilt only when all three pass.
			String message = (String) msg.obj;
			if (!hasConnection) {
				showToast(MSG_NO_NETWORK);
			} else if (!dataAvailable) {
				showToast(MSG_DATA_UNAVAILABLE);
			} else if (!hasData) {
				showToast(MSG_NO_OUTAGES);
			} else if (message.equals(SET_LIST_MESSAGE)
					|| message.equals(SET_LIST_SUPERSUMMARIES_MESSAGE)) {

				String customersText = getTotalCustomers();
				// splitData keeps only the text between the first "[" and the "]", so the total
				// must be a plain integer there for formatGroupingData to parse it.
				String customersCount = splitData(customersText);

				String customers = formatGroupingData(customersCount);

				TextView totalAffected = (TextView) findViewById(R.id.t_affectedtxt);
				totalAffected.setText(customers);

				String outagesText = getTotalOutages().trim();
				String outagesCount = splitData(outagesText);

				String outages = formatGroupingData(outagesCount);

				TextView totalOutages = (TextView) findViewById(R.id.t_outtxt);
				totalOutages.setText(outages);

				// superAreas and subAreas are assigned only when the transport has super
				// summaries. Without them, this shows whatever these fields already hold, not the
				// freshly downloaded summaries.
				// A refresh keeps the region list while the right tab is selected.
				View rightTab = findViewById(R.id.rightTab);
				if (message.equals(SET_LIST_SUPERSUMMARIES_MESSAGE) || (rightTab != null && rightTab.isSelected()))
					summaries = superAreas;
				else
					summaries = subAreas;

				// Default sort arrays by area name in ascending order
				ArrayList<Summary> items = new ArrayList<Summary>(summaries);
				// A new list always starts sorted ascending by area name.
				Collections.sort(items, new SummaryAreaNameComparator(true));

				if (Settings.showSummaryLastUpdatedTimestamp()) {
					TextView tv = (TextView) findViewById(R.id.summary_timestamp);

					// TODO make this string a resource
					tv.setText("Last updated: " + dateGenerated + " EST");
				}

				setListAdapter(new SummaryAdapter(items, summaryRowLayoutId, 0));

			}
			// Every message consumes the flags. They are reset here so the next message must set
			// them again, whether it comes from a download or a tab click. Otherwise a stale
			// success would redraw the list after a later failed download.
			hasData = false;
			hasConnection = false;
			dataAvailable = true;

			// Closes the dialog opened by reloadSummaries or a tab click, on every branch,
			// including the toast-only ones.
			ProgressDialog.dismissDialog();

		}
	}

	protected void setHandler(SummaryActivityHandler handler) {
		this.handler = handler;
	}

	protected SummaryActivityHandler getHandler() {
		return handler;
	}

	/**
	 * Compare Summary data by ETR text; the ascending flag keeps the text
	 * order, and false reverses it.
	 * 
	 */
	protected final class SummaryETRComparator implements Comparator<Summary> {
		private final boolean ascending;

		/**
		 * @param ascending
		 *            True if items should be compared in ascending order. False
		 *            for descending
		 */
		public SummaryETRComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Summary summary1, Summary summary2) {
			String est_rest_0 = summary1.getEstimatedRestoration();
			String est_rest_1 = summary2.getEstimatedRestoration();
			// Without the ascending flag the text comparison is negated, so later ETR text comes first.
			int result = est_rest_0.compareToIgnoreCase(est_rest_1);
			
			if(!ascending)
				result *= -1;

			return result;
		}
	}

	/**
	 * Compare Summary data by Customers Served value; equal values compare as
	 * 0
	 */
	protected final class SummaryCustomersServedComparator implements
			Comparator<Summary> {
		private final boolean ascending;

		/**
		 * @param ascending
		 *            True if items should be compared in ascending order. False
		 *            for descending
		 */
		public SummaryCustomersServedComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Summary summary1, Summary summary2) {
			int value1 = Integer.parseInt(summary1.getTotalCustomers()), value2 = Integer
					.parseInt(summary2.getTotalCustomers());
			int answer = 0;
			// With ascending false, larger customer counts come first; true negates the
			// difference. Equal counts return 0.
			answer = value2 - value1;
			if (ascending)
				answer *= -1;

			return answer;
		}
	}

	/**
	 * Compare Summary data by customers affected value; values containing "<"
	 * count as 4
	 */
	protected final class SummaryCustomersAffectedComparator implements
			Comparator<Summary> {
		private final boolean ascending;

		/**
		 * @param ascending
		 *            True if items should be compared in ascending order. False
		 *            for descending
		 */
		public SummaryCustomersAffectedComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Summary summary1, Summary summary2) {
			String customers_out_1 = summary1.getCustomersOut();
			// Counts such as "<5" cannot be parsed, so they sort as 4. Any other value must be a
			// plain integer, or parseInt throws.
			if(customers_out_1.contains("<"))
				customers_out_1 = "4";
			
			String customers_out_2 = summary2.getCustomersOut();
			if(customers_out_2.contains("<"))
				customers_out_2 = "4";
						
			Integer customers1 = Integer.parseInt(customers_out_1);
			Integer customers2 = Integer.parseInt(customers_out_2);

			if (ascending)
				return customers1.compareTo(customers2);
			else
				return customers2.compareTo(customers1);
		}
	}

	/**
	 * Compare Summary data by state value
	 */
	protected final class SummaryStateComparator implements Comparator<Summary> {
		private final boolean ascending;

		/**
		 * @param ascending
		 *            True if items should be compared in ascending order. False
		 *            for descending
		 */
		public SummaryStateComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Summary summary1, Summary summary2) {
			String state1 = summary1.getState();
			String state2 = summary2.getState();

			return ascending ? state1.compareToIgnoreCase(state2) : state2
					.compareToIgnoreCase(state1);
		}
	}

	/**
	 * Compare Summary data by utility value
	 */
	protected final class SummaryUtilityComparator implements
			Comparator<Summary> {
		private final boolean ascending;

		/**
		 * @param ascending
		 *            True if items should be compared in ascending order. False
		 *            for descending
		 */
		public SummaryUtilityComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Summary summary1, Summary summary2) {
			String utility1 = summary1.getUtility();
			String utility2 = summary2.getUtility();

			return ascending ? utility1.compareToIgnoreCase(utility2) : utility2
					.compareToIgnoreCase(utility1);
		}
	}

	/**
	 * Compare Summary data by areaName value
	 */
	protected final class SummaryAreaNameComparator implements
			Comparator<Summary> {
		private final boolean ascending;

		/**
		 * @param ascending
		 *            True if items should be compared in ascending order. False
		 *            for descending
		 */
		public SummaryAreaNameComparator(boolean ascending) {
			this.ascending = ascending;
		}

		@Override
		public int compare(Summary summary1, Summary summary2) {
			String areaName1 = summary1.getAreaName();
			String areaName2 = summary2.getAreaName();

			return ascending ? areaName1.compareToIgnoreCase(areaName2)
					: areaName2.compareToIgnoreCase(areaName1);
		}
	}

	/** OnClickListener that closes this screen */
	protected class HomeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			OutageSummaryActivity.this.finish();
		}
	}

	protected class InformationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(OutageSummaryActivity.this,
					ContactUsActivity.class);
			startActivity(intent);
		}
	}

	/** View.OnClickListeners for ordering header columns */

	/**
	 * Sort by this column, switching direction based on the visible arrow.
	 * 
	 */
	protected final class ZipCodeOnClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (getSummaries() != null) {
				boolean areSortedAscending = shouldBeAscending(
						(ImageView) findViewById(R.id.header_zip_up_arrow),
						(ImageView) findViewById(R.id.header_zip_down_arrow));

				// A copy is sorted, so the stored summaries keep their order for the other sort
				// columns.
				ArrayList<Summary> items = new ArrayList<Summary>(
						getSummaries());
				// The zip and county columns both sort by area name.
				Collections.sort(items, new SummaryAreaNameComparator(
						areSortedAscending));
				setListAdapter(new SummaryAdapter(items, summaryRowLayoutId, 1));
				setVisibilityOfRowArrows(R.id.header_zip_textview,
						areSortedAscending);
			}
		}
	}

	/**
	 * Sort by this column, switching direction based on the visible arrow.
	 * 
	 */
	protected final class CountyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (getSummaries() != null) {
				boolean areSortedAscending = shouldBeAscending(
						(ImageView) findViewById(R.id.header_county_up_arrow),
						(ImageView) findViewById(R.id.header_county_down_arrow));

				ArrayList<Summary> items = new ArrayList<Summary>(
						getSummaries());
				Collections.sort(items, new SummaryAreaNameComparator(
						areSortedAscending));
				setListAdapter(new SummaryAdapter(items, summaryRowLayoutId, 1));
				setVisibilityOfRowArrows(R.id.header_county_textview,
						areSortedAscending);
			}
		}
	}

	/**
	 * Sort by this column, switching direction based on the visible arrow.
	 * 
	 */
	protected final class UtilityOnClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (getSummaries() != null) {
				boolean areSortedAscending = shouldBeAscending(
						(ImageView) findViewById(R.id.header_utility_up_arrow),
						(ImageView) findViewById(R.id.header_utility_down_arrow));

				ArrayList<Summary> items = new ArrayList<Summary>(
						getSummaries());
				Collections.sort(items, new SummaryUtilityComparator(
						areSortedAscending));
				setListAdapter(new SummaryAdapter(items, summaryRowLayoutId, 1));
				setVisibilityOfRowArrows(R.id.header_utility_textview,
						areSortedAscending);
			}
		}
	}

	/**
	 * Sort by this column, switching direction based on the visible arrow.
	 * 
	 */
	protected final class StateOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (getSummaries() != null) {
				boolean areSortedAscending = shouldBeAscending(
						(ImageView) findViewById(R.id.header_state_up_arrow),
						(ImageView) findViewById(R.id.header_state_down_arrow));

				ArrayList<Summary> items = new ArrayList<Summary>(
						getSummaries());
				Collections.sort(items, new SummaryStateComparator(
						areSortedAscending));
				setListAdapter(new SummaryAdapter(items, summaryRowLayoutId, 1));
				setVisibilityOfRowArrows(R.id.header_state_textview,
						areSortedAscending);
			}
		}
	}

	/**
	 * Sort by this column, switching direction based on the visible arrow.
	 * 
	 */
	protected final class CustomersAffectedOnClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (getSummaries() != null) {
				boolean areSortedAscending = shouldBeAscending(
						(ImageView) findViewById(R.id.header_customers_affected_up_arrow),
						(ImageView) findViewById(R.id.header_customers_affected_down_arrow));

				ArrayList<Summary> items = new ArrayList<Summary>(
						getSummaries());
				Collections.sort(items, new SummaryCustomersAffectedComparator(
						areSortedAscending));
				setListAdapter(new SummaryAdapter(items, summaryRowLayoutId, 1));
				setVisibilityOfRowArrows(
						R.id.header_customers_affected_textview,
						areSortedAscending);
			}
		}
	}

	/**
	 * Sort by this column, switching direction based on the visible arrow.
	 * 
	 */
	protected final class CustomersServedOnClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (getSummaries() != null) {
				boolean areSortedAscending = shouldBeAscending(
						(ImageView) findViewById(R.id.header_customers_served_up_arrow),
						(ImageView) findViewById(R.id.header_customers_served_down_arrow));

				ArrayList<Summary> items = new ArrayList<Summary>(
						getSummaries());
				Collections.sort(items, new SummaryCustomersServedComparator(
						areSortedAscending));
				setListAdapter(new SummaryAdapter(items, summaryRowLayoutId, 1));
				setVisibilityOfRowArrows(
						R.id.header_customers_served_textview,
						areSortedAscending);
			}
		}
	}

	/**
	 * Sort by this column, switching direction based on the visible arrow.
	 * 
	 */
	protected final class ETROnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (getSummaries() != null) {
				boolean areSortedAscending = shouldBeAscending(
						(ImageView) findViewById(R.id.header_etr_up_arrow),
						(ImageView) findViewById(R.id.header_etr_down_arrow));

				ArrayList<Summary> items = new ArrayList<Summary>(
						getSummaries());
				Collections.sort(items, new SummaryETRComparator(
						areSortedAscending));
				setListAdapter(new SummaryAdapter(items, summaryRowLayoutId, 1));
				setVisibilityOfRowArrows(R.id.header_etr_textview,
						areSortedAscending);
			}
		}
	}

	protected class MapClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			OutageSummaryActivity.this.finish();
		}
	}

	// Class for getting summary data as separate thread
	private class GetSummariesThread extends Thread {

		public void run() {

			// Determine how to get summary data
			String params = getIntent().getStringExtra(
					Settings.SUMMARY_URL_PARAM_KEY);

			// Defaults to url id 1 when the launching intent has no id.
			int urlId = getIntent().getIntExtra(Settings.SUMMARY_URL_ID_KEY, Settings.SUMMARY1_URL);

			// Launch service with specific url
			String url = new String(Settings.getSummaryUrl(params, urlId));
			
			if(!Settings.isProduction)
				Log.d("ifactor", "::::::::::::::summaries url: " + url);

			// Create the service and get the summaries..
			SummaryService summaryService = new SummaryService(
					OutageSummaryActivity.this, url);
			SummaryParserTransport summaryParserTransport = summaryService
					.downloadSummaries();

			// A null transport sets no connection flag. hasConnection is still false from the last
			// handled message, so the handler shows the no-network toast.
			if (summaryParserTransport == null) {
				hasData = false;
			} else if (summaryParserTransport.getError() != null
					&& summaryParserTransport.getError().equals(
							ERR_DATA_UNAVAILABLE)) {
				// A reply carrying the "Data Unavailable" error leaves hasData false.
				// dataAvailable=false then picks the data-unavailable toast.
				hasConnection = true;
				dataAvailable = false;
			} else { // Data Good
				hasConnection = true;
				hasData = true;

				// Start with default 'all outages' summary information
				totalCustomers = summaryParserTransport.getTotalCustomers();
				totalOutages = summaryParserTransport.getTotalOutages();
				dateGenerated = summaryParserTransport.getDateGenerated();
				summaries = summaryParserTransport.getSummaries();

				if (summaryParserTransport.superSummaries != null) {
					// Also need to set values for options view
					// TODO clean this up
					superAreas = summaryParserTransport.superSummaries;
					subAreas = summaryParserTransport.getSummaries();
				}

				// An empty or missing list is treated as "no outages", not as an error.
				if (summaries == null || summaries.isEmpty()) {
					hasData = false;
				}
			}
			// Requests the sub-area list; the handler draws the region list instead while the right
			// tab is selected.
			Message myMessage = new Message();
			myMessage.obj = SET_LIST_MESSAGE;

			getHandler().sendMessage(myMessage);
		}
	}

}
