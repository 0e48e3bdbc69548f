/*
 * Adapter that shows each notification entry as a drawer row: its code is used as a drawable
 * resource for the icon, and its text becomes the title, set in a font loaded from the assets.
 * Rows are inflated only when no recycled view is supplied. The list is kept by reference, so the
 * count and rows follow whatever the list holds when the list view next asks.
 */
package app.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinovia.trekken.R;

import app.notification.data.NotificationData;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {

	public Context context;
	public ArrayList<NotificationData> items;

	public DrawerListAdapter(Context context,
			ArrayList<NotificationData> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so layout params on the row layout's root are not applied.
			v = vi.inflate(R.layout.drawer_list_item, null);
		}

		//Set Custom Font
		String fontPath = "fonts/Montserrat_Regular.ttf";
		// The typeface is loaded from the assets on every call, including for recycled rows.
		Typeface tfNormal = Typeface.createFromAsset(context.getAssets(), fontPath);

		ImageView imgIcon = (ImageView) v.findViewById(R.id.icon);
		TextView txtTitle = (TextView) v.findViewById(R.id.title);
		txtTitle.setTypeface(tfNormal);
		// code must be a valid drawable resource id.
		imgIcon.setImageResource(items.get(position).code);
		txtTitle.setText(items.get(position).text);


		return v;
	}

}
