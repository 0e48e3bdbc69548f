/*
 * ArrayAdapter over TimelineItem rows that leaves the choice of view type and the building of each
 * view to the item itself. getViewTypeCount returns the number of ViewType values, and items
 * return ViewType ordinals, so the list hands a recycled view only to an item of the same type.
 */
package app.challenge.current;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class TimelineAdapter extends ArrayAdapter<TimelineItem> {

    public LayoutInflater inflater;

    public enum ViewType {LIST_ITEM_LEFT, LIST_ITEM_RIGHT, HEADER_ITEM_TODAY,
        HEADER_ITEM_DATE, HEADER_ITEM_PAST, HEADER_ITEM_MESSAGE, HEADER_ITEM_MESSAGE_VOICE, HEADER_ITEM_BADGE,
        HEADER_SUMMARY, HEADER_UNREAD_MESSAGES}

    public TimelineAdapter(Context context, List<TimelineItem> items) {
        // Resource 0 is passed because getView never uses ArrayAdapter's own inflation.
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        TimelineItem item = getItem(position);
        return item.getViewType();
    }

    @Override
    public int getViewTypeCount() {
        // This returns ten, so each ordinal 0 to 9 is a valid type; adding a ViewType value raises
        // the count by itself.
        return ViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimelineItem item = getItem(position);
        return item.inflateView(inflater, convertView);
    }
}
