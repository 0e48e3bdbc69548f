package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;
import app.badge.BadgeStore;

/**
 * Sets avatar 12 only for expert sessions, otherwise shows the level notice for key. The dialog
 * always closes.
 */
public class ChallengeAction12Listener implements View.OnClickListener
{
    public final ProfileFragment fragment;
    public final BadgeStore session;
    public final String key;
    public final Dialog dialog;

    public ChallengeAction12Listener(ProfileFragment fragment, BadgeStore session,
                                     String key, Dialog dialog)
    {
        this.fragment = fragment;
        this.session = session;
        this.key = key;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        // Built from the fragment's activity on each click, so the fragment must still be attached
        // when clicked.
        AppPreferences wallet = new AppPreferences(
                fragment.getActivity().getApplicationContext());
        if (!session.isExpert())
        {
            fragment.showLevelNotification(key);
            dialog.dismiss();
        }
        else
        {
            wallet.setAvatarId(12);
            fragment.refreshStats();
            dialog.dismiss();
        }
    }
}
