/*
 * Holds one driver's challenge figures and draws them as a timeline row for TimelineAdapter. It
 * picks one of four row layouts by side and by whether coordinates are present. The row shows
 * score, distance and weighted points, each to one decimal, and a car image from TripScore. Its
 * dashboard button opens a dialog with the same figures, where distance goes through
 * AppPreferences.convertKmToMiles and a score factor comes from TripScore.computeScoreFactor. The
 * dialog's close button dismisses it through DialogDismissListener.
 */
package app.challenge.current;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.challenge.dialog.DialogDismissListener;
import app.score.TripScore;

import com.prinovia.trekken.R;

/** Simple Row object for list view */
public class CurrentDriverRow implements TimelineItem {

    /**
     * Side chooses the left or right layout family and the name shown in the dialog. The _MAP
     * values do not pick a map layout; only the coordinates do.
     */
    public enum Side {LEFT, RIGHT, LEFT_MAP, RIGHT_MAP}

    public final String driverName;
    public final float score;
    public final float distance;
    public final int incidents;
    public final int avatarId;
    /**
     * The map layout is used only when both latitude and longitude are non-zero, so a point on the
     * equator or the prime meridian gets the plain layout.
     */
    public final double latitude;
    public final double longitude;
    public final Side side;

    public CurrentDriverRow(String driverName, float score, float distance, int incidents, int avatarId, double latitude, double longitude, String tripId, Side side) {
        this.driverName = driverName;
        this.score = score;
        this.distance = distance;
        this.incidents = incidents;
        this.latitude = latitude;
        this.longitude = longitude;
        this.side = side;
        this.avatarId = avatarId;
    }

    @Override
    public int getViewType() {
        // every side other than RIGHT uses the left-hand row
        if(side != Side.RIGHT)
            return TimelineAdapter.ViewType.LIST_ITEM_LEFT.ordinal();
        else
            return TimelineAdapter.ViewType.LIST_ITEM_RIGHT.ordinal();
    }

    /**
     * The weighted points for this row; TimelineEntryRow.updateStatus compares two rows by this
     * value.
     */
    public float getPoints() {
        return TripScore.computeWeightedScore(score, distance);
    }

    @SuppressLint("InflateParams")
    @Override
    public View inflateView(LayoutInflater mInflater, View convertView) {
        // Example: latitude 52.1 with longitude 0.0 gives hasMap false, because longitude must
        // also be non-zero.
        boolean hasMap = Math.abs(latitude) > 0 && Math.abs(longitude) > 0;
        // Map and plain layouts of one side share a view type, so a recycled view is reused only
        // when its stored Boolean tag matches hasMap. A view with no tag returns null, which never
        // equals the flag, so a fresh layout is inflated.
        if (convertView == null || !Boolean.valueOf(hasMap).equals(convertView.getTag(R.id.challenge_tv_score))) {
            // LEFT, LEFT_MAP and RIGHT_MAP take the left layouts; only RIGHT takes the right ones,
            // in line with getViewType.
            if(side != Side.RIGHT) {
                if(Math.abs(latitude) > 0 && Math.abs(longitude) > 0)
                    convertView = mInflater.inflate(R.layout.row_challenge_current_list_map_left, null);
                else
                    convertView = mInflater.inflate(R.layout.row_challenge_current_list_left, null);
            }
            else {
                if(Math.abs(latitude) > 0 && Math.abs(longitude) > 0)
                    convertView = mInflater.inflate(R.layout.row_challenge_current_list_map_right, null);
                else
                    convertView = mInflater.inflate(R.layout.row_challenge_current_list_right, null);
            }
            // Records which layout was inflated, keyed by the score view's id, for the reuse check
            // above.
            convertView.setTag(R.id.challenge_tv_score, hasMap);
        }

        Typeface montserrat = Typeface.createFromAsset(convertView.getContext().getAssets(),
                "fonts/Montserrat_Regular.ttf");

        final View rowView = convertView;

        TextView text_tv_score = (TextView) convertView
                .findViewById(R.id.challenge_tv_score);
        text_tv_score.setTypeface(montserrat);
        // Uses the default locale, so the decimal separator can vary; for example, a score of 7.25
        // shows as 7.3, then a line break and the grade label.
        text_tv_score.setText(String.format("%.1f", score) + "\n" + convertView.getContext().getString(R.string.score_title_grade_lower));

        // This view shows the distance as stored, not converted, followed by the odometer unit
        // string.
        TextView text_tv_incidents = (TextView) convertView
                .findViewById(R.id.challenge_tv_odometer);
        text_tv_incidents.setTypeface(montserrat);
        text_tv_incidents.setText(String.format("%.1f", distance) + "\n" + convertView.getContext().getString(R.string.odometer_unit));

        TextView text_tv_points = (TextView) convertView
                .findViewById(R.id.challenge_tv_points);
        text_tv_points.setTypeface(montserrat);
        // Shows the same value getPoints returns.
        text_tv_points.setText(String.format("%.1f", TripScore.computeWeightedScore(score, distance)));

        TextView text_tv_points_title = (TextView) convertView
                .findViewById(R.id.challenge_tv_points_title);
        text_tv_points_title.setTypeface(montserrat);

        final ImageView imageView = (ImageView) convertView
                .findViewById(R.id.challenge_pic_current_driver_one);
        // The car image depends on avatar, score and distance together, not on the avatar alone.
        imageView.setImageResource(TripScore.getCarDrawable(avatarId, score, distance));

        ImageButton driverDetailsButton = (ImageButton)convertView.findViewById(R.id.challenge_button_dashboard);
        // A new listener replaces the one from the view's previous row on every bind, so a
        // recycled view opens the dialog for this row.
        driverDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context c = rowView.getContext();

                // Only LEFT shows the stored driver name; RIGHT and both _MAP sides show the
                // localized "you" string.
                String sideDriverName =  CurrentDriverRow.this.side==Side.LEFT ? CurrentDriverRow.this.driverName : rowView.getContext().getString(R.string.txt_you);
                int driverAvatarId     = CurrentDriverRow.this.avatarId;
                float driverScore       = CurrentDriverRow.this.score;
                float driverDistance    = CurrentDriverRow.this.distance;
                int driverIncidents    = CurrentDriverRow.this.incidents;

                // A new titleless dialog is built on every tap, with the transparent timeline
                // style and the row's context.
                final Dialog dialog = new Dialog(c, R.style.custom_dialog_timeline_transparent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_timeline);

                Typeface montserrat = Typeface.createFromAsset(c.getAssets(),
                        "fonts/Montserrat_Regular.ttf");

                final TextView name = (TextView) dialog
                        .findViewById(R.id.challenge_dialog_driver_name);
                name.setTypeface(montserrat);
                name.setText(sideDriverName);

                ImageView dialog_timeline_avatar = (ImageView) dialog.findViewById(R.id.dialog_timeline_avatar);
                dialog_timeline_avatar.setImageResource(TripScore.getCarDrawable(driverAvatarId, driverScore, driverDistance));

                final TextView challenge_dialog_tv_score = (TextView) dialog
                        .findViewById(R.id.challenge_dialog_tv_score);
                challenge_dialog_tv_score.setTypeface(montserrat);

                final TextView challenge_dialog_tv_incidents = (TextView) dialog
                        .findViewById(R.id.challenge_dialog_tv_incidents);
                challenge_dialog_tv_incidents.setTypeface(montserrat);

                final TextView challenge_dialog_tv_odometer = (TextView) dialog
                        .findViewById(R.id.challenge_dialog_tv_odometer);
                challenge_dialog_tv_odometer.setTypeface(montserrat);

                final TextView challenge_dialog_tv_score_value = (TextView) dialog
                        .findViewById(R.id.challenge_dialog_tv_score_value);
                challenge_dialog_tv_score_value.setTypeface(montserrat);
                challenge_dialog_tv_score_value.setText(String.format("%.1f", driverScore));

                final TextView challenge_dialog_tv_incidents_value = (TextView) dialog
                        .findViewById(R.id.challenge_dialog_tv_incidents_value);
                challenge_dialog_tv_incidents_value.setTypeface(montserrat);
                challenge_dialog_tv_incidents_value.setText(String.valueOf(driverIncidents));

                TextView challenge_dialog_tv_odometer_value = (TextView) dialog
                        .findViewById(R.id.challenge_dialog_tv_odometer_value);
                challenge_dialog_tv_odometer_value.setTypeface(montserrat);
                // In the dialog, both the odometer value and the ranking distance pass through
                // convertKmToMiles before formatting.
                challenge_dialog_tv_odometer_value.setText(String.format("%.1f", AppPreferences.convertKmToMiles(driverDistance)));

                TextView dialog_ranking_table_score = (TextView) dialog
                        .findViewById(R.id.dialog_ranking_table_score);
                dialog_ranking_table_score.setTypeface(montserrat);
                dialog_ranking_table_score.setText(String.format("%.1f", driverScore));

                TextView dialog_ranking_table_km = (TextView) dialog
                        .findViewById(R.id.dialog_ranking_table_km);
                dialog_ranking_table_km.setTypeface(montserrat);
                dialog_ranking_table_km.setText(String.format("%.1f", AppPreferences.convertKmToMiles(driverDistance)));

                TextView dialog_ranking_table_points = (TextView) dialog
                        .findViewById(R.id.dialog_ranking_table_points);
                dialog_ranking_table_points.setTypeface(montserrat);
                // Ranking points use the same weighted formula as the row, so the two values
                // agree.
                dialog_ranking_table_points.setText(String.format("%.1f", TripScore.computeWeightedScore(driverScore, driverDistance)));

                TextView dialog_timeline_score = (TextView) dialog
                        .findViewById(R.id.dialog_timeline_score);
                dialog_timeline_score.setTypeface(montserrat);
                // This field shows TripScore.computeScoreFactor of the score, not the raw score.
                dialog_timeline_score.setText(String.format("%.1f", TripScore.computeScoreFactor(driverScore)));

                final Button bt_close = (Button) dialog
                        .findViewById(R.id.challenge_dialog_bt_close);
                bt_close.setTypeface(montserrat);
                bt_close.setOnClickListener(new DialogDismissListener(dialog));
                dialog.show();
            }
        });
        // Returns the view, reused or new, now bound to this row.
        return convertView;
    }
}
