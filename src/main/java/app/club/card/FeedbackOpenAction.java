/*
 * Confirm callback for the feedback dialog built in ClubMissionFragment.showFeedbackPrompt; it
 * opens the feedback URL through ACTION_VIEW.
 */
package app.club.card;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.badge.AppPreferences;
import app.dialogs.VoucherDialog;

import com.prinovia.trekken.R;

public class FeedbackOpenAction implements VoucherDialog.VoucherCallback {

    public final ClubMissionFragment fragment;

    public FeedbackOpenAction(ClubMissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm(Activity activity) {

        AppPreferences preferences = new AppPreferences(activity.getApplicationContext());
        // Zero turns the reminder off, since showFeedbackPrompt only prompts when the stored time
        // is above 0.
        preferences.setChallengeRemindFeedback(0);

        Uri link = Uri.parse(fragment.getString(R.string.url_feedback2));
        Intent intentFeedback = new Intent(Intent.ACTION_VIEW, link);
        fragment.startActivity(intentFeedback);
    }
}
