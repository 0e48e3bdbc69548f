/*
 * Fills list rows from RouteCard items. getView inflates a fresh row for each position and picks
 * its layout by the card's period. It sets a font loaded from the app's assets on each text view,
 * then writes the card's date, speed, distance, score and incident counts into them.
 */
package app.ui.routecard;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.badge.AppPreferences;

import com.prinovia.trekken.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Renders one card per RouteCard. The total (ALL) card uses its own layout and every other period
 * uses the standard row layout.
 */
public class RouteCardAdapter extends ArrayAdapter<RouteCard> {
    /**
     * Used only to get the inflater service and the asset font.
     */
    public Context context;

    /**
     * layoutResourceId goes only to the ArrayAdapter superclass; getView below inflates its own
     * two layouts instead.
     */
    public RouteCardAdapter(Context context, int layoutResourceId,ArrayList<RouteCard> data) {
        super(context,layoutResourceId,data);
        this.context = context;

    }

    @Override
    public  View getView(int position, View convertView, ViewGroup parent){


        // The passed-in convertView is never reused. A new view is inflated on every call, so the
        // layout always matches this item's period.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RouteCard r =  getItem(position);
        // Both layouts must contain every view id looked up below, since each findViewById result
        // is used without a null check.
        switch (r.period){
            case ALL:
                convertView = inflater.inflate(R.layout.row_route_card_main,parent, false);
                break;

            default:
                convertView = inflater.inflate(R.layout.row_route_card, parent, false);
                break;
        }

        // The font file is loaded from assets again on every getView call.
        Typeface fontRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat_Regular.ttf");


        //Title
        TextView title = (TextView)convertView.findViewById(R.id.route_card_title_score);
        title.setTypeface(fontRegular);

        //Route Date
        if (r.period == RouteCard.Period.DAY) {
            TextView rDate = (TextView) convertView.findViewById(R.id.route_card_date);
            rDate.setTypeface(fontRegular);
            DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            if (r.date != null)
                rDate.setText(df.format(r.date.getTime()));
            else
                rDate.setText(df.format(Calendar.getInstance().getTime()));
        }

        TextView distMax  = (TextView) convertView.findViewById(R.id.route_card_maxspeed);
        distMax.setTypeface(fontRegular);

        TextView odometer = (TextView) convertView.findViewById(R.id.route_card_odometer);
        odometer.setTypeface(fontRegular);

        TextView score = (TextView) convertView.findViewById(R.id.route_card_score);
        score.setTypeface(fontRegular);

        TextView inc = (TextView) convertView.findViewById(R.id.route_card_incidents);
        inc.setTypeface(fontRegular);

        TextView cs = (TextView) convertView.findViewById(R.id.route_card_corner);
        cs.setTypeface(fontRegular);

        TextView ac = (TextView) convertView.findViewById(R.id.route_card_acc);
        ac.setTypeface(fontRegular);

        TextView ud = (TextView) convertView.findViewById(R.id.route_card_use_driving);
        ud.setTypeface(fontRegular);

        TextView sp = (TextView) convertView.findViewById(R.id.route_card_speed);
        sp.setTypeface(fontRegular);


        // String.format without a Locale uses the default locale, so the decimal separator may be
        // a comma. Max speed goes through convertSpeedToMph and the odometer through
        // convertKmToMiles.
        distMax.setText(String.format("%.1f",AppPreferences.convertSpeedToMph(r.maxSpeed)));

        odometer.setText(String.format("%.1f",AppPreferences.convertKmToMiles(r.odometer)));

        // Score is printed with one decimal and no unit conversion, so 7.04 shows as 7.0.
        score.setText(String.format("%.1f",r.score));

        // Incident counts are printed as plain integers.
        inc.setText(Integer.toString(r.totalIncidents));
        cs.setText(Integer.toString(r.cornerIncidents));

        ac.setText(Integer.toString(r.accelerationIncidents));
        ud.setText(Integer.toString(r.useWhileDrivingIncidents));
        sp.setText(Integer.toString(r.speedIncidents));




        // Always a newly inflated view, never the one passed in.
        return convertView;
    }


}
