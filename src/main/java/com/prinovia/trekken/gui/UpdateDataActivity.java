/*
 * Syncs administration data with the server as soon as the screen opens, behind a progress dialog
 * whose Cancel button is handled by UpdateDataCancelListener. onCreate also starts
 * GCMRegisterService and launches UpdateTask. UpdateTask holds a wake lock around
 * AdminDataSyncer.syncAdminData and turns the reply code into a message. Every outcome ends in an
 * alert whose OK finishes the activity. On success the alert warns about the local clock when it
 * is flagged as incorrect. On failure the authorised sync time is first pushed forward and the
 * update is reported as postponed.
 */
package com.prinovia.trekken.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;

import app.badge.AppPreferences;
import app.dialogs.UpdateDataCancelListener;
import app.server.messages.AdminDataSyncer;
import app.network.error.NetworkException;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.network.business.service.GCMRegisterService;

import org.json.JSONException;

public class UpdateDataActivity extends Activity {

    /**
     * Built in onCreate and set to null by dismissProgress when the task finishes or is cancelled.
     */
    public ProgressDialog progressDialog;

    /**
     * Public reference to the sync task started in onCreate, reachable by code that holds this
     * activity.
     */
    public UpdateTask updateTask;

    public Tracker tracker;
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_data_app);

        // This button only closes the screen; it does not cancel updateTask.
        Button btCall = (Button) findViewById(R.id.update_data_call_bt);
        btCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateDataActivity.this.finish();
            }
        });

        startService(new Intent(getApplicationContext(), GCMRegisterService.class));
        // The task starts before the progress dialog exists. Its callbacks run on the UI thread
        // after onCreate returns, so progressDialog is set by then.
        updateTask = new UpdateTask();
        updateTask.execute();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.message_updating));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txt_cancel),
                new UpdateDataCancelListener(this));

        progressDialog.show();

        tracker = ((App) getApplication()).getTracker();
        tracker.setScreenName("Image/UpdateData");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // doing nothing on purpose, to disable the back button for this activity
    }

    /**
     * Unlike the login screen's alert, OK here always finishes the activity.
     */
    public void showAlert(String title, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UpdateDataActivity.this.finish();
            }
        });
        dialogBuilder.create();
        dialogBuilder.show();
    }

    public class UpdateTask extends AsyncTask<Void, Void, String> {

        /**
         * Stays 0 when the syncer cannot be built or throws before a reply; onPostExecute treats
         * any value but 200 as a failure.
         */
        public int responseCode = 0;
        public String errorMessage;

        public PowerManager.WakeLock wakeLock;

        UpdateTask() {
        }

        @Override
        public String doInBackground(Void... voids) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "updade_data_wakelock");
            wakeLock.acquire();

            AdminDataSyncer adminDataSyncer = null;
            try {
                adminDataSyncer = new AdminDataSyncer(getApplicationContext());
            } catch (JSONException e1) {
                // A JSON error while building the request is reported as a server error, and no
                // network call is made.
                errorMessage = getString(R.string.message_failed_network_server_error);
                e1.printStackTrace();
                return "failed";
            }

            try {
                this.responseCode = adminDataSyncer.syncAdminData();
            } catch (NetworkException e) {
                errorMessage = getString(R.string.message_failed_network) + " : " + e.describe(getApplicationContext());
                e.printStackTrace();
                return "failed";
            }

            // 404 and 409 have no case here, so they get the generic server-error text. Only 401
            // clears stored login data.
            switch (responseCode) {
                case 200: // OK
                    return "success";
                case 401: // Unauthorized
                    errorMessage = getString(R.string.message_failed_unauthorized);
                    final AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                    appPreferences.clearLoginData();
                    break;
                case 403: // Phone locked
                    errorMessage = getString(R.string.message_failed_phone_locked);
                    break;
                case 406: // Driver Locked
                    errorMessage = getString(R.string.message_failed_driver_locked);
                    break;
                case 423: // Locked
                    errorMessage = getString(R.string.message_failed_locked);
                    break;
                default:
                    errorMessage = getString(R.string.message_failed_network_server_error);
                    break;
            }
            return "failed";
        }

        @Override
        public void onPostExecute(final String success) {
            dismissProgress(UpdateDataActivity.this);
            if (responseCode == 200) {
                final AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                // Even after a successful sync, a flagged local clock replaces the "updated"
                // message with the clock warning.
                if (appPreferences.isIncorrectLocalTime()) {
                    showAlert(getString(R.string.message_attention), getString(R.string.message_incorrect_local_time));

                } else {
                    showAlert(getString(R.string.message_attention), getString(R.string.message_administration_update_data_updated));
                } // FIM if(appPreferences.isIncorrectLocalTime())
            } else {
                final AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                // Every failure, including network and JSON errors, sets the authorised sync time
                // to now plus 604500000 ms. For example, now = 1,000,000,000,000 gives
                // 1,000,604,500,000.
                appPreferences.setAuthorizedLastSyncApp(System.currentTimeMillis() + 604500000L);
                showAlert(getString(R.string.message_attention), errorMessage + getString(R.string.message_administration_update_data_postponed));
            } // FIM if (responseCode == 200)

            if (wakeLock.isHeld()) wakeLock.release();

        }

        @Override
        public void onCancelled() {
            dismissProgress(UpdateDataActivity.this);

            // wakeLock is null if the task is cancelled before doInBackground has run, so it is
            // checked first.
            if(wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }

            // The cancel message is followed by errorMessage, or by nothing when no failure was
            // recorded.
            showAlert(getString(R.string.message_attention), getString(R.string.message_update_canceled) + "\n" + (errorMessage == null ? "" : errorMessage));
        }

    }

    /**
     * Requires progressDialog to be non-null, as set in onCreate.
     */
    public static void dismissProgress(UpdateDataActivity activity) {
        activity.progressDialog.dismiss();
        activity.progressDialog = null;
    }
}
