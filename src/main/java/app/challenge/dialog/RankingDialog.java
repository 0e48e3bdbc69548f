/*
 * Builds the ranking dialog and returns it unshown. It shows the given ranking and a score table
 * for the current trip loaded through TripScore. The table's points come from
 * TripScore.computeWeightedScore on the trip score and odometer distance, and the table cells are
 * filled only when those points are positive. Each call stores the new dialog in a static field
 * that the coins dialog reads, so the latest build replaces any earlier one.
 */
package app.challenge.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.prinovia.trekken.R;

import app.score.TripScore;

public class RankingDialog
{
    // Last ranking dialog created, reused by the coins dialog
    public static Dialog rankingDialog = null;

    public static Dialog createRankingDialog(final Activity activity, int ranking)
    {
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ranking);

        // Set font
        Typeface fontRegular = Typeface.createFromAsset(activity.getAssets(),"fonts/Montserrat_Regular.ttf");
        TextView titleRanking = (TextView) dialog.findViewById(R.id.challenge_dialog_title_ranking);
        titleRanking.setTypeface(fontRegular);

        TextView valueRanking = (TextView) dialog.findViewById(R.id.challenge_dialog_ranking_value);
        valueRanking.setTypeface(fontRegular);

        // A ranking of zero or below leaves the value text as the layout defines it. For example,
        // ranking 0 writes nothing, while ranking 5 writes "5".
        if (ranking > 0)
        {
            valueRanking.setText(String.valueOf(ranking));
        }

        TextView info1 = (TextView) dialog.findViewById(R.id.dialog_ranking_txt1);
        info1.setTypeface(fontRegular);
        TextView info2 = (TextView) dialog.findViewById(R.id.dialog_ranking_txt2);
        info2.setTypeface(fontRegular);

        // Table
        TripScore tripScore = new TripScore(activity.getApplicationContext());
        // This is called before getScore and the odometer field are read, so those reads see
        // whatever this load sets.
        tripScore.loadCurrentTrip();

        float score = tripScore.getScore();
        float km = tripScore.odometer;
        float points = TripScore.computeWeightedScore(score, km);

        // When the points are zero or negative, none of the four table cells is written and they
        // keep their layout text, even if the score or km alone is nonzero.
        if (points > 0)
        {
            TextView scoreTable = (TextView) dialog.findViewById(R.id.dialog_ranking_table_score);
            scoreTable.setTypeface(fontRegular);
            // Each cell uses one decimal place in the default locale, so a score of 7.26 shows as
            // "7.3" and the decimal separator may be a comma.
            scoreTable.setText(String.format("%.1f", score));

            TextView scoreFactor = (TextView) dialog.findViewById(R.id.dialog_ranking_scorex);
            scoreFactor.setTypeface(fontRegular);
            scoreFactor.setText(String.format("%.1f", TripScore.computeScoreFactor(score)));

            TextView kmTable = (TextView) dialog.findViewById(R.id.dialog_ranking_table_km);
            kmTable.setTypeface(fontRegular);
            kmTable.setText(String.format("%.1f", km));

            TextView pointTable = (TextView) dialog.findViewById(R.id.dialog_ranking_table_show_points);
            pointTable.setTypeface(fontRegular);
            pointTable.setText(String.format("%.1f", points));
        }

        // bt close
        Button dialogButton = (Button) dialog.findViewById(R.id.challenge_dialog_bt_close);
        dialogButton.setTypeface(fontRegular);
        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // Storing the dialog here is what lets CoinsDialogFactory skip rebuilding it. Each call
        // overwrites the earlier reference.
        RankingDialog.rankingDialog = dialog;
        return dialog;
    }
}
