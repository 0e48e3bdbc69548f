/*
 * Wraps a ProgressDialog in a Runnable whose run call dismisses it; the constructor keeps only the
 * dialog and ignores the activity argument.
 */
package app.tasks.list;

import android.app.ProgressDialog;

import com.prinovia.trekken.business.tasks.gui.TasksPlaceActivity;

/**
 * Dismisses the given progress dialog.
 */
public class DismissProgressTask implements Runnable {
    public final ProgressDialog dialog;

    public DismissProgressTask(TasksPlaceActivity context, ProgressDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
