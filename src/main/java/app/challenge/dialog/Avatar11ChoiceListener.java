package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;
import app.badge.BadgeStore;

/**
 * Sets avatar 11 only for expert drivers; unlike avatars 4 to 9, professional alone is not
 * enough. Otherwise the level notice for levelTitle is shown. The dialog always closes.
 */
public class Avatar11ChoiceListener implements View.OnClickListener
{
    public final ProfileFragment fragment;
    public final BadgeStore badgeStore;
    public final String levelTitle;
    public final Dialog dialog;
    public final AppPreferences prefs;

    public Avatar11ChoiceListener(ProfileFragment fragment, BadgeStore badgeStore,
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
        if (!badgeStore.isExpert())
        {
            fragment.showLevelNotification(levelTitle);
            dialog.dismiss();
        }
        else
        {
            prefs.setAvatarId(11);
            fragment.refreshStats();
            dialog.dismiss();
        }
    }
}
