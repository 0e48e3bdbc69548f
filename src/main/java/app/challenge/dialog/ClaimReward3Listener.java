package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

import app.badge.AppPreferences;

/**
 * Click handler that sets avatar 3 with no level check, refreshes the profile stats, then closes
 * the dialog.
 */
public class ClaimReward3Listener implements View.OnClickListener
{
    public final ProfileFragment fragment;
    public final AppPreferences wallet;
    public final Dialog dialog;

    public ClaimReward3Listener(ProfileFragment fragment, AppPreferences wallet, Dialog dialog)
    {
        this.fragment = fragment;
        this.wallet = wallet;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        wallet.setAvatarId(3);
        fragment.refreshStats();
        dialog.dismiss();
    }
}
