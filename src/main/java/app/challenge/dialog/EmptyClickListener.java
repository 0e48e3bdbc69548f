/*
 * Dialog button handler with an empty body, so the button only closes the dialog.
 */
package app.challenge.dialog;

import android.content.DialogInterface;

public class EmptyClickListener implements DialogInterface.OnClickListener {
    public EmptyClickListener(ProfileFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
