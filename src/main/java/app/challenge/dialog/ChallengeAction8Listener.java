package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;
import app.badge.BadgeStore;

/**
 * Sets avatar 8 when the session is professional or expert; otherwise shows the level notice for
 * key and saves nothing. The dialog is dismissed on every path.
 */
public class ChallengeAction8Listener implements View.OnClickListener
{
    public final ProfileFragment fragment;
    public final BadgeStore session;
    public final String key;
    public final Dialog dialog;
    public final AppPreferences wallet;

    public ChallengeAction8Listener(ProfileFragment fragment, BadgeStore session,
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
        // Professional is checked first, so the expert check only matters for non-professional
        // sessions.
        if (!session.isProfessional())
        {
            if (!session.isExpert())
            {
                fragment.showLevelNotification(key);
                dialog.dismiss();
            }
            else
            {
                wallet.setAvatarId(8);
                fragment.refreshStats();
                dialog.dismiss();
            }
        }
        else
        {
            wallet.setAvatarId(8);
            fragment.refreshStats();
            dialog.dismiss();
        }
    }
}
