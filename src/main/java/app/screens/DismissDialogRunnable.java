/*
 * Dismisses one ProgressDialog when run; DashboardFragment posts it with a 20-second delay to
 * close its stop-progress dialog.
 */
package app.screens;

import android.app.ProgressDialog;

public class DismissDialogRunnable implements Runnable {
    public final ProgressDialog pd;

    public DismissDialogRunnable(final DashboardFragment dashboardLeftFragment,
            final ProgressDialog pd) {
        this.pd = pd;
    }

    @Override
    public void run() {
        pd.dismiss();
    }
}
