/*
 * Builds the coins dialog and returns it unshown. It is a title-less dialog whose texts all use
 * the Montserrat regular font from assets, and its value shows the stored challenge treks balance.
 * One button closes it. The other opens the ranking dialog, which is shared through the static
 * field on RankingDialog and is built only when that field is still null.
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

import app.badge.AppPreferences;

public class CoinsDialogFactory
{
    /**
     * ranking is captured by the points-button handler and reaches RankingDialog only when no
     * ranking dialog exists yet. A later call with a different ranking still shows the earlier
     * dialog.
     */
    public static Dialog createCoinsDialog(final Activity activity, final int ranking)
    {
        final Dialog dialog = new Dialog(activity, R.style.custom_dialog_timeline_transparent);
        // Android requires the title feature to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_coins);

        // Set font
        Typeface fontRegular = Typeface.createFromAsset(activity.getAssets(),"fonts/Montserrat_Regular.ttf");
        TextView title = (TextView) dialog.findViewById(R.id.dialog_coins_title);
        title.setTypeface(fontRegular);

        TextView valueTreks = (TextView) dialog.findViewById(R.id.challenge_dialog_coins_value);
        valueTreks.setTypeface(fontRegular);
        AppPreferences wallet = new AppPreferences(activity.getApplicationContext());
        // The balance is read once, when the dialog is built, so it does not update while the
        // dialog stays open or is shown again.
        valueTreks.setText(String.valueOf(wallet.getChallengeBalanceTreks()));

        TextView titleTreks = (TextView) dialog.findViewById(R.id.challenge_dialog_title_treks);
        titleTreks.setTypeface(fontRegular);

        TextView formulaLeftValue = (TextView) dialog.findViewById(R.id.dialog_coins_formula_left);
        // The left side of the formula is the fixed number 10 followed by a space, giving "10 " in
        // front of its label.
        formulaLeftValue.setText(String.valueOf(10) + " ");
        formulaLeftValue.setTypeface(fontRegular);

        TextView formulaLeft = (TextView) dialog.findViewById(R.id.dialog_coins_formula_left_title);
        formulaLeft.setTypeface(fontRegular);
        TextView formulaRight = (TextView) dialog.findViewById(R.id.dialog_coins_formula_right);
        formulaRight.setTypeface(fontRegular);
        TextView text = (TextView) dialog.findViewById(R.id.dialog_text_club);
        text.setTypeface(fontRegular);

        // bt close
        Button dialogButton = (Button) dialog.findViewById(R.id.challenge_dialog_bt_close);
        dialogButton.setTypeface(fontRegular);
        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){ dialog.dismiss(); }
        });

        Button rankingButton = (Button) dialog.findViewById(R.id.challenge_dialog_bt_points);
        rankingButton.setTypeface(fontRegular);
        rankingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reuse the last ranking dialog if one was already built
                Dialog rankingDialog = RankingDialog.rankingDialog;
                // createRankingDialog sets this static field itself, so after the first tap every
                // later tap takes this branch and shows the same dialog instance.
                if (rankingDialog != null)
                {
                    rankingDialog.show();
                }
                else
                {
                    // Only the static field set inside createRankingDialog keeps this dialog for
                    // later taps. The local variable is lost when this click ends.
                    rankingDialog = RankingDialog.createRankingDialog(activity, ranking);
                    rankingDialog.show();
                }
            }
        });

        return dialog;
    }
}
