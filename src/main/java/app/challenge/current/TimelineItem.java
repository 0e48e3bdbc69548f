/*
 * Row contract for TimelineAdapter: each row reports a view type, then builds or rebinds its view.
 */
package app.challenge.current;

import android.view.LayoutInflater;
import android.view.View;

public interface TimelineItem {
    
    public int getViewType();

    public View inflateView(LayoutInflater mInflater, View convertView);

}
