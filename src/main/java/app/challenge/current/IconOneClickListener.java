/*
 * Click handler that calls deductChallengeBalance with 5 on AppPreferences from the application
 * context, then sends an "icon" message "#1" through the fragment.
 * TimelineEntryRow.getBadgeResource maps "#1" to a badge image.
 */
package app.challenge.current;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;

public class IconOneClickListener implements View.OnClickListener  {

    public final ChallengeCurrentFragment fragment;
    public final Dialog dialog;

    public IconOneClickListener(ChallengeCurrentFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        new AppPreferences(fragment.getActivity().getApplicationContext()).deductChallengeBalance(5L);
        fragment.sendMessage("icon", "#1");
        // The dialog closes only after both calls have returned.
        dialog.dismiss();
    }
}
