/*
 * Drives the contact screen's accordion list through Robolectric. Each test opens the screen
 * fresh, waits for its five rows, then checks row titles, expand and collapse state, the links in
 * each row body, and where the last row leads. The helpers look rows up by their child position in
 * the ListView, so they rely on all five rows being laid out, which the setup waits for.
 */
package com.jalsaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltavik.android.core.tabs.ProjectTestRunner;
import com.jalsaren.AppTestSupport;
import com.jalsaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(ProjectTestRunner.class)
public class ContactUsActivityTest extends AppTestSupport {

    private ContactUsActivity activity;
    private ListView list;

    @Before
    public void open() throws Exception {
        // Lets the load the application started finish before any screen is built.
        awaitBackgroundTasks();
        // The home screen sets up the feedback forum that the last row opens.
        Robolectric.buildActivity(HomeActivity.class).setup();
        activity = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        list = activity.findViewById(R.id.contact_us_list);
        // The rows may be laid out after setup returns, and getChildAt returns null for a position
        // with no child yet, so every test waits here first.
        await(() -> list.getChildCount() == 5);
    }

    /**
     * Child positions match adapter positions only while the list is unscrolled and every row fits
     * on screen, as with five rows here.
     */
    private View row(int position) {
        return list.getChildAt(position);
    }

    private TextView body(int position) {
        return row(position).findViewById(R.id.accordion_list_item_body);
    }

    /**
     * Passes the same value as position and id, which assumes the adapter's ids equal its
     * positions.
     */
    private void tap(int position) {
        list.performItemClick(row(position), position, position);
    }

    /**
     * Collects the URL of each link span in a row body, in the order getSpans returns them; the
     * cast fails if the body holds plain, unstyled text.
     */
    private List<String> links(int position) {
        List<String> links = new ArrayList<String>();
        for (URLSpan span : ((Spanned) body(position).getText()).getSpans(0, body(position).length(), URLSpan.class)) {
            links.add(span.getURL());
        }
        return links;
    }

    /**
     * Row 0 starts collapsed; one tap shows its body and switches the chevron to the up drawable,
     * and a second tap hides the body again. Row 4 has no chevron, since it opens another screen
     * instead of expanding.
     */
    @Test
    public void rowsOpenAndCloseWithTheirChevron() {
        assertEquals("Phone", ((TextView) row(0).findViewById(R.id.accordion_list_item_title)).getText());
        assertEquals(View.GONE, body(0).getVisibility());
        tap(0);
        assertEquals(View.VISIBLE, body(0).getVisibility());
        assertEquals(R.drawable.chevron_up, shadowOf(((android.widget.ImageView) row(0)
                .findViewById(R.id.accordion_list_item_chevron)).getDrawable()).getCreatedFromResId());
        tap(0);
        assertEquals(View.GONE, body(0).getVisibility());
        assertEquals(View.GONE, row(4).findViewById(R.id.accordion_list_item_chevron).getVisibility());
    }

    @Test
    public void rowsHoldTheirLinksAndTheLastOpensTheFeedbackForum() {
        // Each phone number in the first row's body has to be a tel: link.
        assertEquals("[tel:555-555-0100, tel:555-555-0148, tel:211, tel:811]", links(0).toString());
        assertEquals("[http://www.utility.example]", links(1).toString());
        assertEquals("[https://www.utility.example/Pages/tips.aspx, https://www.utility.example/Pages/restrictions-r.aspx, "
                + "https://www.utility.example/Pages/inside-the-home.aspx, https://www.utility.example/Pages/outside-the-home.aspx, "
                + "https://www.utility.example/account]", links(2).toString());
        assertEquals("[https://twitter.com/exampleutility, https://www.facebook.com/exampleutility, "
                + "https://www.youtube.com/user/ExampleUtility]", links(3).toString());

        // Tapping the last row starts an activity whose data is the forum address, and the nav bar
        // back button then finishes the screen.
        tap(4);
        assertEquals("https://acmeapps.uservoice.example/forums/226106",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.navBarBackButtonPressed(null);
        assertTrue(activity.isFinishing());
    }
}
