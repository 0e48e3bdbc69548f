/*
 * Interface each list row implements so the adapter can get its view type ordinal and its bound
 * view.
 */
package app.challenge.list;

import android.view.LayoutInflater;
import android.view.View;

public interface RowItem {

    public int getViewType();
    
    public View getView(LayoutInflater inflater, View convertView);
}
