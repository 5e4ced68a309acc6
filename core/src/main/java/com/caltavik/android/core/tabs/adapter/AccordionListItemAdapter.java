/*
 * Renders each accordion entry as a list row. getView reuses a recycled row or inflates a new one,
 * then reads the entry at that position from the same list that was handed to ArrayAdapter. An
 * entry's open flag drives two things together: the chevron image and whether the body text is
 * shown. Changing isOpen and refreshing the adapter therefore expands or collapses a row.
 */
package com.caltavik.android.core.tabs.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltavik.android.core.tabs.R;
import com.caltavik.android.core.tabs.model.AccordionListItem;

import java.util.ArrayList;

public class AccordionListItemAdapter extends ArrayAdapter<AccordionListItem> {

    /**
     * Kept so getView can look up entries by position; it is the same list reference that was
     * passed to the superclass constructor.
     */
    protected ArrayList<AccordionListItem> items;

    public AccordionListItemAdapter(Context context, int textViewResourceId, ArrayList<AccordionListItem> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // Inflate only when the list offers no recycled row; a reused row keeps its old contents
        // until they are overwritten below.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.accordion_list_item, null);
        }

        AccordionListItem item = items.get(position);
        // A null entry leaves the row as it arrived, including any earlier text in a recycled row.
        if (item != null) {

            boolean open = item.isOpen();

            // set chevron image
            ImageView chevron = (ImageView)v.findViewById(R.id.accordion_list_item_chevron);
            int drawableResource = open ? R.drawable.chevron_up : R.drawable.chevron_down;
            Drawable drawable = getContext().getResources().getDrawable(drawableResource);
            chevron.setImageDrawable(drawable);

             // set item title
            TextView titleView = (TextView) v.findViewById(R.id.accordion_list_item_title);
            if (titleView != null) {
                titleView.setText(item.getTitle());
            }

            TextView textView = (TextView)v.findViewById(R.id.accordion_list_item_body);
            if (textView != null) {
                textView.setText(item.getBody());
                // Keeps the body text from taking focus, so focus stays with the list row.
                textView.setFocusable(false);
                // GONE rather than INVISIBLE, so a closed row takes no space for its body.
                textView.setVisibility(open ? View.VISIBLE : View.GONE);
            }

        }
        return v;
    }
}
