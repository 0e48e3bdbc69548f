/*
 * Fills a ListView with rows of several layouts. Each RowItem picks its own view type and builds
 * its own view. The adapter only reports how many types exist and forwards each call with one
 * shared inflater.
 */
package app.challenge.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ChallengeListAdapter extends ArrayAdapter<RowItem> {

	public enum RowType 
	{
		LIST_ITEM_CHALLENGE,		
		LIST_ITEM_INVITE,		
		LIST_ITEM_MESSAGE,		
		HEADER_ITEM_CHALLENGE_TITLE,		
		HEADER_ITEM_INVITE_TITLE,
		HEADER_ITEM_MESSAGE_TITLE,		
		HEADER_NOTIFICATION,
		LIST_ITEM_POSITION,
		LIST_ITEM_CHAMPIONSHIP,
		LIST_ITEM_CHAMPIONSHIP_10,
		HEADER_CHAMPIONSHIP
	}

    public LayoutInflater inflater;
    
    public ChallengeListAdapter(Context context, List<RowItem> items) 
    {
        // Resource id 0 is passed because getView below never uses ArrayAdapter's default
        // inflation.
        super(context,0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount(){
        // There are eleven constants, so every item's getViewType must return a value from 0 to
        // 10, such as a RowType ordinal.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(int position){
      return getItem(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // The convertView handed in already matches this position's view type, because the
        // ListView recycles views per type.
        return getItem(position).getView(inflater, convertView);
    }

}
