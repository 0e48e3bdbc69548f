/*
 * Feedback dialog callback whose onConfirm does nothing, leaving the stored reminder time as it
 * was set.
 */
package app.club.card;

import android.app.Activity;

import app.dialogs.VoucherDialog;

public class NoOpFeedbackAction implements VoucherDialog.VoucherCallback {

    public NoOpFeedbackAction(ClubMissionFragment fragment) {
    }

    @Override
    public void onConfirm(Activity activity) {
        // do none
    }
}
