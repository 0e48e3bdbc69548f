package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;

/**
 * Click handler that sets avatar 1 with no level check, refreshes the profile stats, then closes
 * the dialog.
 */
public class ClaimReward1Listener implements View.OnClickListener
{
    public final ProfileFragment fragment;
    public final AppPreferences wallet;
    public final Dialog dialog;

    public ClaimReward1Listener(ProfileFragment fragment, AppPreferences wallet, Dialog dialog)
    {
        this.fragment = fragment;
        this.wallet = wallet;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        wallet.setAvatarId(1);
        fragment.refreshStats();
        dialog.dismiss();
    }
}
