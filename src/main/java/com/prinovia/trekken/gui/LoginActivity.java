/*
 * Collects a driver id and a car plate, typed or filled in from a barcode scan, and signs the
 * driver in on a background task while a progress dialog blocks the screen. attemptLogin checks
 * the field lengths and starts LoginTask. The task first fetches a session when no token is
 * stored, then calls AuthClient.signIn and turns the reply code into a message. On success it
 * queues an upload record, starts UploadService when it is not already running, and starts
 * activity recognition. onPostExecute then shows either a success dialog that closes the screen or
 * an alert. pendingScanTarget records which field a scanner result belongs to and is saved in the
 * instance bundle across recreation.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.badge.AppPreferences;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import app.location.activity.ActivityRecognitionManager;
import app.server.messages.AuthClient;
import app.server.messages.SessionRequest;
import app.server.messages.TaskRequest;
import app.update.UploadTask;
import app.network.error.NetworkException;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.gui.help.LoginHelpActivity;
import com.prinovia.trekken.network.business.service.UploadService;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which displays a login screen to the user.
 */
public class LoginActivity extends Activity {

    /**
     * Bundle key for pendingScanTarget, so a scan result that arrives after the activity is
     * recreated still reaches the right field.
     */
    private static final String CAMERA_SCAN_KEY = "camera_scan";

    /**
     * Values of pendingScanTarget. onActivityResult fills the driver id field for CAMERA_SCAN_CPF
     * and the plate field for CAMERA_SCAN_LICENSE_PLATE; with CAMERA_SCAN_NONE it fills neither.
     */
    private static final int CAMERA_SCAN_NONE = 0;
    private static final int CAMERA_SCAN_CPF = 1;
    private static final int CAMERA_SCAN_LICENSE_PLATE = 2;

    /**
     * Set to this in onCreate; the anonymous listeners use it to build the scanner and to start
     * the help screen.
     */
    public Activity activity;

    public EditText driverIdInput;
    public EditText carPlateInput;
    public TextView loginText;
    public TextView cpfLabel;
    public TextView plateLabel;

    /**
     * A new dialog is created by attemptLogin for each login attempt and set to null by
     * dismissProgress, so it is non-null while a LoginTask is in flight.
     */
    public ProgressDialog progressDialog;

    public int pendingScanTarget = CAMERA_SCAN_NONE;
    /**
     * Set by LoginTask on a 401 reply; once it is true, the OK button of showAlert also finishes
     * the activity.
     */
    private boolean finishAfterAlert = false;
    /**
     * Static, so it is shared by all instances and readable without one; true between onResume and
     * onPause.
     */
    public static boolean resumed = false;
    public Tracker tracker;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // One font, loaded from the app's assets, is applied to the labels, both inputs and the
        // send button.
        Typeface customFont = Typeface.createFromAsset(getApplicationContext()
                .getAssets(), "fonts/Montserrat_Regular.ttf");


        getTitle();
        // Looks up the platform's own action bar title view by its resource name. The null check
        // below leaves the default typeface in place when that view is not found.
        int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView yourTextView = ((TextView) getWindow().findViewById(id));
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat_Regular.ttf");
        if (yourTextView != null) yourTextView.setTypeface(myTypeface);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // A transparent drawable replaces the action bar icon, so only the Up arrow and the title
        // are visible.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));
        activity = this;
        loginText = (TextView) findViewById(R.id.login_txt);
        loginText.setTypeface(customFont);

        cpfLabel = (TextView) findViewById(R.id.login_title_cpf);
        cpfLabel.setTypeface(customFont);
        plateLabel = (TextView) findViewById(R.id.login_title_placa);
        plateLabel.setTypeface(customFont);

        driverIdInput = (EditText) findViewById(R.id.login_txt_driver_id);
        driverIdInput.setTypeface(customFont);
        carPlateInput = (EditText) findViewById(R.id.login_txt_car_plate);
        carPlateInput.setTypeface(customFont);
        carPlateInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // A null keyEvent with IME_ACTION_DONE means the soft keyboard's Done action
                // fired. Any other action or key event returns false and keeps the default
                // handling.
                if (id == EditorInfo.IME_ACTION_DONE && keyEvent == null) {
                    attemptLogin(LoginActivity.this);
                    return true;
                }
                return false;
            }
        });
        
        Button btSend = (Button) findViewById(R.id.login_bt_send);
        btSend.setTypeface(customFont);
        
        ImageButton btCameraDriverId = (ImageButton) findViewById(R.id.login_bt_camera_driver_id);
        ImageButton btCameraCarPlate = (ImageButton) findViewById(R.id.login_bt_camera_car_plate);

        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin(LoginActivity.this);
            }
        });

        btCameraDriverId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target is stored before the scanner is launched, because onActivityResult
                // gets no other sign of which button started the scan.
                pendingScanTarget = CAMERA_SCAN_CPF;
                IntentIntegrator cameraScanner = new IntentIntegrator(activity);
                cameraScanner.initiateScan();
            }
        });
        
        btCameraCarPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pendingScanTarget = CAMERA_SCAN_LICENSE_PLATE;
                IntentIntegrator cameraScanner = new IntentIntegrator(activity);
                cameraScanner.initiateScan();
            }
        });

        // One screen-view hit is sent each time the activity is created.
        tracker = ((App) getApplication()).getTracker();
        tracker.setScreenName("Image/Login");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // call the super class onPause to be sure about the paused state
        super.onPause();
        // set the current state as not resumed
        resumed = false;
    }

    @Override
    public void onBackPressed() {
        // doing nothing on purpose, to disable the back button for this activity
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those results are ignored.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String content = scanResult.getContents();
            // pendingScanTarget is never reset here, so each later scanner result goes to the
            // field chosen last.
            switch (pendingScanTarget) {
                case CAMERA_SCAN_CPF:
                    driverIdInput.setText(content);
                    break;
                case CAMERA_SCAN_LICENSE_PLATE:
                    carPlateInput.setText(content);
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                // The login screen is finished right after the help screen is started, so it does
                // not stay on the back stack underneath it.
                Intent intent = new Intent(getApplicationContext(), LoginHelpActivity.class);
                activity.startActivity(intent);
                LoginActivity.this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // set the current state as resumed
        resumed = true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The default keeps CAMERA_SCAN_NONE when nothing was saved.
        pendingScanTarget = savedInstanceState.getInt(CAMERA_SCAN_KEY, CAMERA_SCAN_NONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CAMERA_SCAN_KEY, pendingScanTarget);
    }

    /**
     * Shows a modal alert that cannot be cancelled and has a single OK button. OK closes the
     * screen only after a 401 login reply has set finishAfterAlert.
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
                if (finishAfterAlert) LoginActivity.this.finish();
            }
        });
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * Shown only after a 200 reply; OK always finishes the activity.
     */
    public void showSuccessDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(getString(R.string.message_success_login));
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                LoginActivity.this.finish();
            }
        });
        dialogBuilder.create();
        dialogBuilder.show();
    }

    /**
     * Static helper that the listeners call with the activity. Both inputs are trimmed, and a
     * login starts only when the driver id has exactly 11 characters and the plate exactly 7. For
     * example, " ABC1234 " trims to 7 characters and passes. The task is executed before the
     * progress dialog is built. This works because onPostExecute runs on the UI thread after this
     * method returns, so progressDialog is set by then.
     */
    public static void attemptLogin(LoginActivity loginActivity) {
        String driverId = loginActivity.driverIdInput.getText().toString().trim();
        String carPlate = loginActivity.carPlateInput.getText().toString().trim();
        if (driverId.length() == 11 && carPlate.length() == 7) {
            loginActivity.new LoginTask(driverId, carPlate).execute();
            loginActivity.progressDialog = new ProgressDialog(loginActivity);
            loginActivity.progressDialog.setMessage(loginActivity.getText(R.string.message_sending));
            loginActivity.progressDialog.setIndeterminate(true);
            loginActivity.progressDialog.setCancelable(false);
            loginActivity.progressDialog.show();

            // Here is the custom event an Interaction
            loginActivity.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction("Login")
                    .build());
        } else {
            String alertTitle = loginActivity.getString(R.string.message_attention);
            // When both fields are wrong, only the driver id message appears; the plate message
            // shows only once the id length is right.
            if (driverId.length() != 11) {
                loginActivity.showAlert(alertTitle, loginActivity.getString(R.string.message_invalid_data) + ":" + loginActivity.getString(R.string.message_invalid_driver_id));
            } else {
                loginActivity.showAlert(alertTitle, loginActivity.getString(R.string.message_invalid_data) + ":" + loginActivity.getString(R.string.message_invalid_car_plate));
            }
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, String> {

        /**
         * Already trimmed and length-checked by attemptLogin; handed unchanged to AuthClient.
         */
        public String driverId;
        public String carPlate;

        /**
         * Holds the reply code of createSession and then of signIn. It stays 0 when a
         * NetworkException is thrown before any reply, and onPostExecute treats every value except
         * 200 as a failure.
         */
        public int responseCode = 0;
        /**
         * Filled in on the failure paths and shown by onPostExecute or onCancelled.
         */
        public String errorMessage;

        /**
         * Acquired at the start of doInBackground. onPostExecute and onCancelled release it only
         * if it is still held. FULL_WAKE_LOCK keeps the screen and the CPU on during the network
         * calls.
         */
        public PowerManager.WakeLock wakeLock;

        public LoginTask(String driverId, String carPlate) {
            this.driverId = driverId;
            this.carPlate = carPlate;
        }

        @Override
        public String doInBackground(Void... voids) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "login_wakelock");
            wakeLock.acquire();

            final AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            // An empty stored token means there is no session yet, so createSession runs first.
            // Its reply code is then overwritten by signIn's result below.
            String token = appPreferences.getAuthenticityToken();
            // If dont have a session token yet need to get a session first.
            if (token.length() == 0) {
                SessionRequest sessionRequest = null;
                try {
                    sessionRequest = new SessionRequest(getApplicationContext());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    this.responseCode = sessionRequest.createSession();
                } catch (NetworkException e) {
                    errorMessage = getString(R.string.message_failed_network) + " : " + e.describe(getApplicationContext());
                    e.printStackTrace();
                    // Returning here leaves responseCode unchanged, so onPostExecute takes the
                    // alert branch and shows the network message.
                    return "failed";
                }
            }

            AuthClient authClient = null;
            try {
                authClient = new AuthClient(getApplicationContext(), driverId, carPlate);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            try {
                this.responseCode = authClient.signIn();
            } catch (NetworkException e) {
                errorMessage = getString(R.string.message_failed_network) + " : " + e.describe(getApplicationContext());
                e.printStackTrace();
                return "failed";
            }

            // Only 200 counts as success. Each listed error code gets its own message, and any
            // other code, for example 500, gets the generic server-error text.
            switch (responseCode) {
                case 200: // all ok. Login was succeded
                    // ensureEditor is called before the editor field is used; commit writes the
                    // flag synchronously on this background thread.
                    appPreferences.ensureEditor();
                    appPreferences.editor.putBoolean("pref_login_first_time", false);
                    appPreferences.editor.commit();
                    try {
                        // Queues a TaskRequest record whose body is an empty JSON object.
                        // UploadService is started only when its static running flag is false, so
                        // a second start is skipped while it runs.
                        UploadTask.insertRecord(getApplicationContext(), TaskRequest.class.toString(), new JSONObject().toString(), 1);

                        if(!UploadService.running){
                            Intent intent=new Intent(getApplicationContext(),UploadService.class);
                            startService(intent);
                        }
                        
                        ActivityRecognitionManager arm = new ActivityRecognitionManager(getApplicationContext());
                        arm.start();

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    return "success";
                // A 401 is the only code that sets finishAfterAlert, so OK on its alert closes the
                // screen; after any other code the form stays open for another try.
                case 401: // Unauthorized
                    errorMessage = getString(R.string.message_failed_unauthorized);
                    appPreferences.clearLoginData();
                    finishAfterAlert = true;
                    break;
                case 403: // Phone locked
                    errorMessage = getString(R.string.message_failed_phone_locked);
                    break;
                case 404: // Not Found
                    errorMessage = getString(R.string.message_failed_not_found);
                    break;
                case 406: // Driver Locked
                    errorMessage = getString(R.string.message_failed_driver_locked);
                    break;
                case 409: // Conflict. Already loged in
                    errorMessage = getString(R.string.message_failed_login_already_open);
                    break;
                case 423: // Locked
                    errorMessage = getString(R.string.message_failed_locked);
                    break;
                default:
                    errorMessage = getString(R.string.message_failed_network_server_error);
                    break;
            }

            // Reached for every code other than 200, so stored login data is cleared on each
            // failed reply, twice for 401.
            appPreferences.clearLoginData();
            return "failed";
        }

        @Override
        public void onPostExecute(final String success) {
            // Runs on the UI thread. The progress dialog closes before the next dialog opens. The
            // returned string is ignored and responseCode alone picks the dialog.
            dismissProgress(LoginActivity.this);
            if (responseCode == 200) {
                showSuccessDialog();
            } else {
                showAlert(getString(R.string.message_attention), errorMessage);
            }

            if (wakeLock.isHeld()) wakeLock.release();
        }

        @Override
        public void onCancelled() {
            // Closes the progress dialog and releases the wake lock like onPostExecute, then shows
            // whatever errorMessage holds.
            dismissProgress(LoginActivity.this);
            if (wakeLock.isHeld()) wakeLock.release();

            showAlert(getString(R.string.message_attention), errorMessage);
        }

    }

    /**
     * Requires progressDialog to be non-null, as set by attemptLogin; the field is cleared so the
     * next attempt builds a fresh dialog.
     */
    public static void dismissProgress(LoginActivity activity) {
        activity.progressDialog.dismiss();
        activity.progressDialog = null;
    }

}
