/*
 * Obtains a Firebase instance ID token on a background thread, stores it in preferences, and
 * finishes the activity once a token is stored. GcmRegisterTask holds a wake lock while it runs
 * and shares the progressDialog, wakeLock and powerManager fields with the activity, whose methods
 * create and dismiss the progress dialog around each run. The static registerAttempts counter
 * limits automatic tries: onStart starts one when no progress dialog exists, and a failed run
 * retries while the counter is below 3. After that an error dialog appears, and its OK resets the
 * counter. The Try again button starts a run without counting it, and the back key does nothing.
 */
package com.prinovia.trekken.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.badge.AppPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.help.HelpActivity;

public class GcmRegisterActivity extends Activity
{
    /**
     * success is written in doInBackground on a worker thread and read in onPostExecute on the
     * main thread.
     */
    public class GcmRegisterTask extends AsyncTask {
        public boolean success = false;
        public String errorMessage = "";

        private GcmRegisterTask() {
        }

        public Object doInBackground(Object[] params) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A full wake lock is taken at the start of every run and stored in the shared field.
            // onPostExecute or onCancelled releases it only if it is still held.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "gmc_register_service");
            wakeLock.acquire();
            String s = FirebaseInstanceId.getInstance().getToken();
            // A null or empty token counts as a failure. Only a non-empty token is committed under
            // "pref_gcm_key".
            if (s != null && !s.equals("")) {
                AppPreferences preferences = new AppPreferences(getHostActivity(GcmRegisterActivity.this).getApplicationContext());
                preferences.ensureEditor();
                preferences.editor.putString("pref_gcm_key", s);
                preferences.editor.commit();
                success = true;
            } else {
                success = false;
            }
            // onPostExecute reads the success field rather than this returned value.
            return "finish";
        }

        /**
         * On cancellation the progress dialog is cleared and the error dialog shown, with no
         * retry.
         */
        public void onCancelled() {

            progressDialog.dismiss();
            progressDialog = null;
            showErrorDialog(errorMessage);

            if (wakeLock.isHeld()) wakeLock.release();
        }

        public void onPostExecute(Object result) {
            // The lock is captured first because retryIfAllowed starts a new task whose
            // doInBackground replaces the shared wakeLock field. Releasing the captured reference
            // ends this run's lock, not the new run's.
            PowerManager.WakeLock taskWakeLock = wakeLock;
            dismissProgressDialog(GcmRegisterActivity.this);

            if (!success) {
                // not success
                if (registerAttempts < 3) {
                    retryIfAllowed();
                } else {
                    showErrorDialog(errorMessage);
                }
            } else {
                finish();
            }

            if (taskWakeLock.isHeld()) taskWakeLock.release();
        }
    }

    /**
     * Static, so the count survives recreation of the activity and is shared by all instances.
     * Only retryIfAllowed increases it, and only the error dialog's OK resets it.
     */
    public static int registerAttempts = 0;
    /**
     * Set to this in onCreate. Dialogs and launches go through it, and onStart, which runs after
     * onCreate, relies on it being assigned.
     */
    public Activity hostActivity;
    public ProgressDialog progressDialog;
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;

    /**
     * Non-cancelable, so the dialog stays until the task's callbacks dismiss it. onStart takes a
     * non-null field to mean a run is in progress.
     */
    public final void createProgressDialog() {
        progressDialog = new ProgressDialog(hostActivity);
        progressDialog.setMessage(hostActivity.getString(R.string.message_sending));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void onBackPressed() {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gcm);
        hostActivity = this;

        // Load Typeface
        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");
             // Looks up the platform action bar title view by resource name and styles it only if
             // found.
             int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

             TextView titleView = (TextView)getWindow().findViewById(titleId);
             if (titleView != null)
             titleView.setTypeface(typeface);



        // Up and home navigation are turned off, so leaving goes through the help and home menu
        // items.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
        getActionBar().setIcon( new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));

        // Buttons
        Button tryAgainButton = (Button)findViewById(R.id.install_bt_try_again);

        tryAgainButton.setTypeface(typeface);

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // This manual retry does not increase registerAttempts. After the error dialog
                // resets the count to 0, a tap is followed by up to three automatic retries before
                // the dialog returns.
                new GcmRegisterTask().execute(new Void[0]);
                showProgressDialog(GcmRegisterActivity.this);
            }
        });

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_install, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch ( item.getItemId() )
        {
            default:
                return super.onOptionsItemSelected(item);
            // Both menu items launch their screen through hostActivity and finish this one.
            case R.id.action_help:
                Intent helpIntent = new Intent(getApplicationContext(), HelpActivity.class);
                hostActivity.startActivity(helpIntent);
                finish();
                return true;
            case R.id.action_home:
                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                hostActivity.startActivity(mainIntent);
                finish();
            return true;
        }
    }

    public void onStart() {

        super.onStart();
        // Every onStart without a running task consumes one attempt, so returning to this screen
        // three times exhausts the automatic retries.
        if (progressDialog == null) retryIfAllowed();
    }

    /**
     * Returns true when a run was started. The count is raised on each start, so at most three
     * automatic starts happen between resets.
     */
    public final boolean retryIfAllowed() {

        if (registerAttempts < 3) {
            registerAttempts = 1 + registerAttempts;
            new GcmRegisterTask().execute(new Void[0]);
            createProgressDialog();

            return true;
        }

        return false;
    }

    public void showErrorDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.hostActivity);
        builder.setTitle(R.string.txt_attention);
        builder.setMessage( message);
        builder.setPositiveButton( hostActivity.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Resetting the counter lets the next onStart or failure begin automatic attempts
                // again.
                GcmRegisterActivity.registerAttempts = 0;
                dialog.dismiss();
            }
        });

        builder.create();
        builder.show();
    }

    /**
     * Called from onPostExecute. Every path that starts a task also creates the dialog on the main
     * thread before that callback can run.
     */
    public static void dismissProgressDialog(GcmRegisterActivity register) {
        register.progressDialog.dismiss();
        register.progressDialog = null;
    }

    /**
     * Used by the task's doInBackground to reach the application context for preferences.
     */
    public static Activity getHostActivity(GcmRegisterActivity register) {
        return register.hostActivity;
    }

    public static void showProgressDialog(GcmRegisterActivity register) {
        register.createProgressDialog();
    }
}
