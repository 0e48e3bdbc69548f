/*
 * Click handler that closes the dialog it was built with and ignores the clicked view.
 */
package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

public final class DialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;
    public DialogDismissListener(Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
