/*
 * Click listener that shows the dialog given to its constructor each time the view it is attached
 * to is clicked.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.View;

import com.prinovia.trekken.gui.MapViewActivity;

public class DialogOpenButtonListener implements View.OnClickListener {
    public final Dialog dialog;

    public DialogOpenButtonListener(MapViewActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.show();
    }

}
