/*
 * Click handler that sends an "icon" message "#2" through the fragment, then calls
 * deductChallengeBalance with 5 on AppPreferences from the application context.
 * TimelineEntryRow.getBadgeResource maps "#2" to a badge image.
 */
package app.challenge.current;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;

public class IconTwoClickListener implements View.OnClickListener {

    public final ChallengeCurrentFragment fragment;
    public final Dialog dialog;

    public IconTwoClickListener(ChallengeCurrentFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Here the message is sent before the balance call, so if sendMessage throws, the balance
        // call does not run.
        fragment.sendMessage("icon", "#2");
        new AppPreferences(fragment.getActivity().getApplicationContext()).deductChallengeBalance(5L);
        dialog.dismiss();
    }
}
