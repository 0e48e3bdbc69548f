/*
 * Fills list rows for a list of MediaItem objects, each row holding a label and an icon text view,
 * and reuses rows through a ViewHolder kept in the view tag. The icon shows the item's count, but
 * is left empty for camera and signature entries. Its background depends on the type: camera,
 * image overlay for type 1, signature, or a signature overlay for every other type.
 */
package app.tasks.list.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prinovia.trekken.R;

import java.util.ArrayList;

public class MediaAdapter extends ArrayAdapter {
    public int layoutId = 0;
    public ArrayList items = new ArrayList();
    public Context context;

    public MediaAdapter(Context context, int layoutResourceId, ArrayList items) {
        super(context, layoutResourceId, items);
        this.layoutId = layoutResourceId;
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        // The font is loaded from assets on every getView call.
        final Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");


        if(convertView == null)
        {
            // The context passed to the constructor must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder();
            holder.titleView = (TextView)row.findViewById(R.id.text);
            holder.iconView = (TextView)row.findViewById(R.id.image);
            row.setTag(holder);
        }
        else
        {
            // Reused rows keep the holder set when they were first inflated, so no lookups are
            // repeated.
            holder = (ViewHolder)row.getTag();
        }
        holder.iconView.setTypeface(font);
        MediaItem item = (MediaItem)items.get(pos);

        holder.titleView.setText(item.label);

        if (item.isCamera() || item.isSignature()) {
            holder.iconView.setText("");
        } else {
            holder.iconView.setText(String.valueOf(item.count));
        }

        if (item.isCamera()) {
            holder.iconView.setBackgroundResource(R.drawable.ic_camera2);
        } else {
            // For example, type 1 with count 2 shows "2" on the image overlay, while type 2 with
            // count 2 shows "2" on the signature overlay.
            boolean hasImage = (item.type == 1);
            if (hasImage) {
                holder.iconView.setBackgroundResource(R.drawable.ic_camera2_overlay);
            } else {
                if (item.isSignature()) {
                    holder.iconView.setBackgroundResource(R.drawable.ic_signature);
                } else {
                    holder.iconView.setBackgroundResource(R.drawable.ic_signature_overlay);
                }
            }
        }

        return row;
    }

    public static class ViewHolder
    {
        public TextView titleView;
        public TextView iconView;
    }

}
