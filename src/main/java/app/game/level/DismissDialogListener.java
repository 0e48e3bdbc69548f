/*
 * Dismisses the dialog it was built with on any click; the badges dialog uses it for its close
 * button.
 */
package app.game.level;

import android.app.Dialog;
import android.view.View;

public final class DismissDialogListener implements View.OnClickListener {

    public final Dialog dialog;

    public DismissDialogListener(final Dialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void onClick(final View view) {

        dialog.dismiss();
    }
}
