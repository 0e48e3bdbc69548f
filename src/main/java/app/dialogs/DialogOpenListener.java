/*
 * Click listener that calls show on the dialog passed to its constructor whenever its view is
 * clicked.
 */
package app.dialogs;

import android.app.Dialog;
import android.view.View;

import com.prinovia.trekken.gui.MapViewActivity;

public class DialogOpenListener implements View.OnClickListener {
	public final Dialog dialog;
	public DialogOpenListener(MapViewActivity activity, Dialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
		dialog.show();
	}

}
