/*
 * Handles the tap on avatar 12 in a profile dialog. Unlike the avatar 1 to 3 listeners, it checks
 * the badge store before saving anything. In both branches the dialog closes only after the
 * fragment has been updated.
 */
package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;
import app.badge.BadgeStore;

/**
 * Sets avatar 12 only for expert drivers, otherwise shows the level notice for levelTitle. The dialog
 * always closes.
 */
public class Avatar12ChoiceListener implements View.OnClickListener
{
    public final ProfileFragment fragment;
    public final BadgeStore badgeStore;
    public final String levelTitle;
    public final Dialog dialog;

    public Avatar12ChoiceListener(ProfileFragment fragment, BadgeStore badgeStore,
                                     String levelTitle, Dialog dialog)
    {
        this.fragment = fragment;
        this.badgeStore = badgeStore;
        this.levelTitle = levelTitle;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        // The preferences are built at click time from the fragment's activity, so the fragment
        // must still be attached when the button is tapped.
        AppPreferences prefs = new AppPreferences(
                fragment.getActivity().getApplicationContext());
        if (!badgeStore.isExpert())
        {
            fragment.showLevelNotification(levelTitle);
            dialog.dismiss();
        }
        else
        {
            // The id is stored before refreshStats runs, and the dialog is dismissed only after
            // the refresh.
            prefs.setAvatarId(12);
            fragment.refreshStats();
            dialog.dismiss();
        }
    }
}
