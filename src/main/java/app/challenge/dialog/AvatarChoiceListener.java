/*
 * Click handler for the first avatar choice. It stores avatar id 0 in preferences, has the profile
 * fragment redraw its stats, and then closes the avatar dialog it was given.
 */
package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;

public class AvatarChoiceListener implements View.OnClickListener {
    public final ProfileFragment fragment;
    public final AppPreferences prefs;
    public final Dialog dialog;

    public AvatarChoiceListener(ProfileFragment fragment, AppPreferences prefs, Dialog dialog) {
        this.fragment = fragment;

        this.prefs = prefs;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        prefs.setAvatarId(0);
        fragment.refreshStats();
        dialog.dismiss();
    }
}
