/*
 * Dialog button handler whose click dismisses the dialog it came from and does nothing else.
 */
package app.challenge.current;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(ChallengeCurrentFragment challengeCurrentFragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
