/*
 * Click handler that stores avatar id 2 in the given preferences, asks the profile fragment to
 * refresh its stats, and then closes the dialog, with no level check.
 */
package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;

public class Avatar2ChoiceListener implements View.OnClickListener
{
    public final ProfileFragment fragment;
    public final AppPreferences prefs;
    public final Dialog dialog;

    public Avatar2ChoiceListener(ProfileFragment fragment, AppPreferences prefs, Dialog dialog)
    {
        this.fragment = fragment;
        this.prefs = prefs;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        prefs.setAvatarId(2);
        fragment.refreshStats();
        dialog.dismiss();
    }
}
