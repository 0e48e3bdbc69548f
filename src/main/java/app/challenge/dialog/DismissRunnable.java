/*
 * Runnable that closes a progress dialog when run. ProfileFragment posts it on a 20-second delay
 * to end its stop-service wait.
 */
package app.challenge.dialog;

import android.app.ProgressDialog;

public class DismissRunnable implements Runnable {
    public final ProgressDialog progressDialog;
    public DismissRunnable(ProfileFragment fragment, ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        progressDialog.dismiss();
    }
}
