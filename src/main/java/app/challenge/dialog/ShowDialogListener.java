/*
 * Click handler that shows a prebuilt dialog on each tap, so the same dialog instance and its view
 * state are reused every time.
 */
package app.challenge.dialog;

import android.app.Dialog;
import android.view.View;

public class ShowDialogListener implements View.OnClickListener
{
    public final Dialog dialog;

    public ShowDialogListener(ProfileFragment fragment, Dialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.show();
    }
}
