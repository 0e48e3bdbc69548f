/*
 * Dialog button handler that cancels the update task held by the given activity, passing true to
 * cancel; the clicked button index is ignored.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.prinovia.trekken.gui.UpdateDataActivity;

public class UpdateDataCancelListener implements android.content.DialogInterface.OnClickListener {
	
	public final UpdateDataActivity activity;
	
	public UpdateDataCancelListener(UpdateDataActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface di, int i) {
		activity.updateTask.cancel(true);
	}
}
