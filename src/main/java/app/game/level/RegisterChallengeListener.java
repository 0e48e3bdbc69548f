/*
 * Acts as the voucher dialog callback that GameLevelFragment builds when no challenge token is
 * stored. On confirm it opens the challenge registration screen.
 */
package app.game.level;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.dialogs.VoucherDialog;

import com.prinovia.trekken.challenge.gui.RegisterChallengeActivity;

public class RegisterChallengeListener implements VoucherDialog.VoucherCallback {

    public final GameLevelFragment fragment;

    public RegisterChallengeListener(final GameLevelFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onConfirm(final Activity activity) {

        // The intent is built on the given activity's application context with the new-task flag,
        // but it is started through the stored fragment.
        final Context context = activity.getApplicationContext();
        final Intent intent = new Intent(context, RegisterChallengeActivity.class);
        final int flags = Intent.FLAG_ACTIVITY_NEW_TASK;

        intent.addFlags(flags);
        fragment.startActivity(intent);
    }
}
