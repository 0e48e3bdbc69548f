package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;
import app.badge.BadgeStore;

/**
 * Sets avatar 10 only for expert sessions; unlike avatars 4 to 9, professional alone is not
 * enough. Otherwise the level notice for key is shown. The dialog always closes.
 */
public class ChallengeAction10Listener implements View.OnClickListener
{
    public final ProfileFragment fragment;
    public final BadgeStore session;
    public final String key;
    public final Dialog dialog;
    public final AppPreferences wallet;

    public ChallengeAction10Listener(ProfileFragment fragment, BadgeStore session,
                                     String key, Dialog dialog, AppPreferences wallet)
    {
        this.fragment = fragment;
        this.session = session;
        this.key = key;
        this.dialog = dialog;
        this.wallet = wallet;
    }

    @Override
    public void onClick(View v)
    {
        if (!session.isExpert())
        {
            fragment.showLevelNotification(key);
            dialog.dismiss();
        }
        else
        {
            wallet.setAvatarId(10);
            fragment.refreshStats();
            dialog.dismiss();
        }
    }
}
