/*
 * Shows a contact screen as an accordion list of five fixed items and turns their body text into
 * tappable links. onCreate builds listItems in a fixed order, fills linkTable from display text to
 * target URL, and only then binds the adapter through reloadList. The adapter's getView picks a
 * Linkify pattern by comparing each body's exact text, and csuWebSiteFilter resolves each matched
 * word run through linkTable. Tapping a row toggles its body, except position 4, which opens the
 * UserVoice forum instead. A Flurry session runs from onStart to onStop.
 */
package com.jalsaren.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsaren.R;
import com.flurry.android.FlurryAgent;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.adapter.AccordionListItemAdapter;
import com.caltavik.android.core.tabs.model.AccordionListItem;
import com.uservoice.uservoicesdk.UserVoice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactUsActivity extends Activity {

    /**
     * Set in onCreate before reloadList attaches the adapter to it.
     */
    private ListView lv;
    /**
     * Order matters: list positions are the adapter positions used by the click listener and
     * getView, so index 4 must stay the app feedback item.
     */
    private ArrayList<AccordionListItem> listItems = new ArrayList<AccordionListItem>();
    /**
     * Maps visible link text to its target URL for csuWebSiteFilter; Hashtable rejects null keys
     * and values, so every put needs non-null strings.
     */
    private Hashtable<String, String> linkTable = new Hashtable<String, String>();

    /**
     * This method receives a Matcher that is defined by Linkify.
     * This method looks up the matched text in linkTable; bare "http" or
     * "www" matches are replaced with a link to the main web site.
     */
    private Linkify.TransformFilter csuWebSiteFilter = new Linkify.TransformFilter() {
        // Linkify passes the matched text as url. A bare http or www match maps to the site home,
        // any other match is looked up in linkTable, and text with no entry yields null. The
        // default set first is returned only if the lookup throws.
        public final String transformUrl(final Matcher match, String url) {
            String replacedUrl = "http://www.utility.example";
            try {
                replacedUrl = (url.equals("http") || url.equals("www")) ? "http://www.utility.example" : linkTable.get(url);
            } catch (Exception e) {
                ;
            }
            return replacedUrl;
        }
    };

    /**
     * This method receives a Matcher that is defined by Linkify.
     * This method replaces the URL for the phone number with a tel:
     * link (so that it's clickable).
     */
    private Linkify.TransformFilter csuPhoneNumberFilter = new Linkify.TransformFilter() {
        public final String transformUrl(final Matcher match, String url) {
            // Matches come from the digit-and-dash pattern in getView, so for example 811 becomes
            // tel:811, which a dialer can open.
            return "tel:" + url;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us);

        lv = (ListView) findViewById(R.id.contact_us_list);
        // Expands or collapses the tapped row's body in place and records the new state on the
        // matching AccordionListItem.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.d("acmeapps", "Accordion tapped at position " + position);
                ImageView chevron = (ImageView)(view.findViewById(R.id.accordion_list_item_chevron));
                AccordionListItem listItem = listItems.get(position);

                // UserVoice item.
                if(position == 4) {
                    // The feedback row never expands: it stays marked closed and the forum opens
                    // instead.
                    listItem.setOpen(false);
                    launchUserVoice();
                } else {
                    
                    TextView body = (TextView)(view.findViewById(R.id.accordion_list_item_body));

                    int drawable;
                    // The body's current visibility, not the item's open flag, decides the
                    // direction: GONE opens with an up chevron, anything else closes with a down
                    // chevron.
                    if (body.getVisibility() == View.GONE) {
                        body.setVisibility(View.VISIBLE);
                        drawable = R.drawable.chevron_up;
                        listItem.setOpen(true);
                    } else {
                        body.setVisibility(View.GONE);
                        drawable = R.drawable.chevron_down;
                        listItem.setOpen(false);
                    }
                    chevron.setImageDrawable(getResources().getDrawable(drawable));

                }

            }
        });

        // Bodies set here must stay exactly equal to the strings getView compares against, or
        // those rows fall back to plain Linkify.ALL detection.
        AccordionListItem ali = new AccordionListItem();
        ali.setTitle(getString(R.string.phone));
        ali.setBody("\nCustomer Service:   555-555-0100\n\nOne Touch Instant Service:   555-555-0148" +
                    "\n\nHelp Paying Your Bill:   211\n\nCall Before You Dig:   811");
        listItems.add(ali);

        AccordionListItem ali1 = new AccordionListItem();
        ali1.setTitle(getString(R.string.web_site));
        ali1.setBody("\nhttp://www.utility.example");
        listItems.add(ali1);

        AccordionListItem ali2 = new AccordionListItem();
        ali2.setTitle(getString(R.string.links));
        ali2.setBody("\nEnergy Saving Tips\n\nWater Restrictions\n\nIndoor Water Saving Tips" +
                     "\n\nOutdoor Water Saving Tips\n\nManage Your Account");
        listItems.add(ali2);

        AccordionListItem ali3 = new AccordionListItem();
        ali3.setTitle(getString(R.string.social_media));
        ali3.setBody("\nTwitter\n\nFacebook\n\nYouTube");
        listItems.add(ali3);

        AccordionListItem ali4 = new AccordionListItem();
        ali4.setTitle(getString(R.string.app_feedback));
        // The two trailing newlines are part of the text getView matches on.
        ali4.setBody("\nUserVoice Forum\n\n");
        listItems.add(ali4);

        // Create linktable for the web site, to be used with csuWebSiteFilter.
        linkTable.put("http://www.utility.example", "http://www.utility.example");
        // Keys come from string resources and must equal the words in the bodies above for a
        // lookup to hit; for example Energy Saving Tips is only linked if the energy_saving_tips
        // string has that exact text.
        linkTable.put(getString(R.string.energy_saving_tips), "https://www.utility.example/Pages/tips.aspx");
        linkTable.put(getString(R.string.water_restrictions), "https://www.utility.example/Pages/restrictions-r.aspx");
        linkTable.put(getString(R.string.indoor_water_saving_tips), "https://www.utility.example/Pages/inside-the-home.aspx");
        linkTable.put(getString(R.string.outdoor_water_saving_tips), "https://www.utility.example/Pages/outside-the-home.aspx");
        linkTable.put(getString(R.string.manage_your_account), getString(R.string.url_csu_home));
        linkTable.put(getString(R.string.twitter), getString(R.string.url_twitter));
        linkTable.put(getString(R.string.facebook), "https://www.facebook.com/exampleutility");
        linkTable.put(getString(R.string.youtube), "https://www.youtube.com/user/ExampleUtility");
        linkTable.put(getString(R.string.uservoice_forum), "https://acmeapps.uservoice.example/forums/226106-utility-mobile-apps");
        
        // Runs after linkTable is filled, because the filters read linkTable whenever rows are
        // drawn.
        reloadList();
        
    }

    /**
     * Has the public View-argument signature Android requires for a layout onClick handler; closes
     * the screen.
     */
    public void navBarBackButtonPressed(View v) {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The session key is read from the shared config instance each time the screen starts.
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.onStartSession(this, CfgMgr.getInstance().flurryAppKey);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the session begun in onStart, so each start is paired with a stop.
        FlurryAgent.onEndSession(this);
    }

    private void launchUserVoice() {
        /* launch the UserVoice portal directly */
        UserVoice.launchForum(this);
    }

    /**
     * Wraps the same listItems list in a new adapter; called once, from onCreate.
     */
    private void reloadList() {
        lv.setAdapter(new ContactUsAccordionListItemAdapter(
                ContactUsActivity.this,
                R.layout.accordion_list_item,
                listItems));
    }

    /**
     * Adds per-row chevron visibility and link styling on top of the base accordion adapter's row
     * view.
     */
    private class ContactUsAccordionListItemAdapter extends AccordionListItemAdapter {

        public ContactUsAccordionListItemAdapter(Context context, int textViewResourceId, ArrayList<AccordionListItem> items) {
            super(context, textViewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The base adapter builds or reuses the row view and fills it; the rest of this method
            // adjusts that view.
            View v = super.getView(position, convertView, parent);

            ImageView chevronImageView = (ImageView)(v.findViewById(R.id.accordion_list_item_chevron));

            // UserVoice item. Do not show a chevron.
            if (position == 4) {
                // Position 4 hides the chevron and every other row shows it again, which matters
                // because a reused row view may still carry the hidden state.
                chevronImageView.setVisibility(View.GONE);
            }
            else {
                chevronImageView.setVisibility(View.VISIBLE);
            }

            TextView body = (TextView)(v.findViewById(R.id.accordion_list_item_body));

            // Apply custom filter/link techniques for the phone numbers, web site, and links.
            // Otherwise, apply the basic Linkify filter for everything else (i.e. URL's and phones).
            if (
                    body.getText().toString().
                    equals("\nCustomer Service:   555-555-0100\n\nOne Touch Instant Service:   555-555-0148" +
                           "\n\nHelp Paying Your Bill:   211\n\nCall Before You Dig:   811")
                ) {
                // Runs of digits and dashes match each number, such as 211 and 811; with an empty
                // scheme, csuPhoneNumberFilter alone supplies the tel: prefix.
                Pattern pattern = Pattern.compile("\\b[\\d-]+\\b");
                String scheme = "";
                Linkify.addLinks(body, pattern, scheme, null, csuPhoneNumberFilter);
            }
            else if ( body.getText().toString().equals("\nhttp://www.utility.example") ) {
                // Matches the site address text, which linkTable maps back to itself.
                Pattern pattern = Pattern.compile("\\bhttp://www.utility.example+\\b");
                String scheme = "";
                Linkify.addLinks(body, pattern, scheme, null, csuWebSiteFilter);
            }
            else if( 
                    body.getText().toString().equals("\nEnergy Saving Tips\n\nWater Restrictions\n\nIndoor Water Saving Tips" +
                                                     "\n\nOutdoor Water Saving Tips\n\nManage Your Account") 
                   ) {
                // Runs of letters and spaces match each title, for example Water Restrictions,
                // because the newlines between titles end a run; each run is resolved through
                // linkTable.
                Pattern pattern = Pattern.compile("\\b[a-zA-Z ]+\\b");
                String scheme = "";
                Linkify.addLinks(body, pattern, scheme, null, csuWebSiteFilter);
            }
            else if( body.getText().toString().equals("\nTwitter\n\nFacebook\n\nYouTube") ) {
                Pattern pattern = Pattern.compile("\\b[a-zA-Z ]+\\b");
                String scheme = "";
                Linkify.addLinks(body, pattern, scheme, null, csuWebSiteFilter);
            }
            else if( body.getText().toString().equals("\nUserVoice Forum\n\n") ) {
                Pattern pattern = Pattern.compile("\\b[a-zA-Z ]+\\b");
                String scheme = "";
                Linkify.addLinks(body, pattern, scheme, null, csuWebSiteFilter);
            }
            else {
                // Any other body gets Android's standard detection of web, email, phone and map
                // text.
                Linkify.addLinks(body, Linkify.ALL);
            }
            // Keeps the linked text from taking focus, so the row still receives list item clicks.
            body.setFocusable(false);

            return v;

        }

    }

}
