package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;
import app.badge.BadgeStore;

/**
 * Sets avatar 9 when the driver is professional or expert; otherwise shows the level notice for
 * levelTitle and saves nothing. The dialog is dismissed on every path.
 */
public class Avatar9ChoiceListener implements View.OnClickListener
{
    public final ProfileFragment fragment;
    public final BadgeStore badgeStore;
    public final String levelTitle;
    public final Dialog dialog;
    public final AppPreferences prefs;

    public Avatar9ChoiceListener(ProfileFragment fragment, BadgeStore badgeStore,
                                    String levelTitle, Dialog dialog, AppPreferences prefs)
    {
        this.fragment = fragment;
        this.badgeStore = badgeStore;
        this.levelTitle = levelTitle;
        this.dialog = dialog;
        this.prefs = prefs;
    }

    @Override
    public void onClick(View v)
    {
        // Professional is checked first, so the expert check only matters for non-professional
        // drivers.
        if (!badgeStore.isProfessional())
        {
            if (!badgeStore.isExpert())
            {
                fragment.showLevelNotification(levelTitle);
                dialog.dismiss();
            }
            else
            {
                prefs.setAvatarId(9);
                fragment.refreshStats();
                dialog.dismiss();
            }
        }
        else
        {
            prefs.setAvatarId(9);
            fragment.refreshStats();
            dialog.dismiss();
        }
    }
}
