/*
 * Collects a phone number and a registration code, checks their lengths, and sends them to the
 * server from RegisterTask while a non-cancellable progress dialog covers the screen.
 * submitRegistration starts the task and creates progressDialog. The task's onPostExecute or
 * onCancelled then clears it through dismissProgress and shows either the success dialog, which
 * opens MainActivity, or an error message. Each onResume rewrites several preferences and starts
 * GcmRegisterActivity when no GCM key is stored. It then prompts for device admin and, once that
 * is active and from API 22, for usage-stats access. The code field can also be filled by a ZXing
 * scan whose result returns through onActivityResult.
 */
package com.prinovia.trekken.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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
import app.server.messages.RegisterRequest;
import app.network.error.NetworkException;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.administration.DeviceAdminBroadcastReceiver;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.gui.help.FleetHelpActivity;

import java.net.HttpURLConnection;

import org.json.JSONException;

/**
 * Represents the activity to register the app with a phone number and a registration code.
 * <br/>
 * When registering returns success, MainActivity is started
 */
public class InstallActivity extends Activity {

    /**
     * Assigned in onCreate. The static submitRegistration reads both edit fields through the
     * instance it is handed, so they must be set before any listener can fire.
     */
    public EditText phoneEdit;
    public EditText codeEdit;
    public TextView installTitlePhoneView;
    public TextView installTitleCodeView;
    public TextView installTxtView;
    /**
     * Created by submitRegistration for each accepted submission and set back to null by
     * dismissProgress when RegisterTask finishes or is cancelled.
     */
    public ProgressDialog progressDialog;
    /**
     * Obtained from App in onCreate and used there to send a single screen view.
     */
    public Tracker tracker;
    public Activity activity;

    /**
     * Asks AppOpsManager whether this app's uid may read usage stats. Any mode other than
     * MODE_ALLOWED, MODE_DEFAULT included, shows the settings prompt. onResume calls this only on
     * API 22 and above, which the lint suppression relies on.
     */
    @SuppressLint("NewApi")
    public void checkUsageAccess() {
        PackageManager packageManager;
        int mode;
        try {
            packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails the access state is unknown, so the prompt is shown as
            // if access were denied.
            showUsageAccessDialog();
            return;
        }
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;
        if (!granted) {
            showUsageAccessDialog();
        }
    }

    /**
     * Non-cancellable, so OK is the only way out: it dismisses and opens the system usage access
     * screen. When the user comes back, onResume runs the check again and re-prompts while access
     * is still missing.
     */
    public void showUsageAccessDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.message_permission_attention);
        alertDialogBuilder.setMessage(R.string.message_permission_request_usage_access);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent =
                        new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * OK opens the system screen that asks to activate DeviceAdminBroadcastReceiver as a device
     * admin, with the same description as its explanation. Cancel finishes this activity. On
     * return, onResume calls isAdminActive again and shows this dialog again while admin stays
     * inactive.
     */
    public void showDeviceAdminDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.device_admin_label);
        alertDialogBuilder.setMessage(R.string.device_admin_description);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(InstallActivity.this.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        ComponentName componentName=new ComponentName(getApplicationContext(), DeviceAdminBroadcastReceiver.class);
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,componentName);
                        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,getString(R.string.device_admin_description));
                        startActivity(intent);

                        dialogInterface.dismiss();

                    }
                })
                .setNegativeButton(InstallActivity.this.getString(R.string.txt_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();

                        InstallActivity.this.finish();

                    }
                });

        alertDialogBuilder.create();


        alertDialogBuilder.show();

    }

    /**
     * Shown by RegisterTask after a 200 response. The message is the success text, a colon and the
     * company name stored in AppPreferences. OK starts MainActivity and finishes this activity.
     */
    public void showSuccessDialog(){
        final AppPreferences appPreferences=new AppPreferences(getApplicationContext());
        String phoneSerial=appPreferences.getCompanyName();

        AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.message_success_install)+":"+phoneSerial);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent mainIntend=new Intent(getApplicationContext(),MainActivity.class);
                startActivity(mainIntend);
                InstallActivity.this.finish();
                dialogInterface.dismiss();

            }
        });

        alertDialogBuilder.create();

        alertDialogBuilder.show();


    }

    /**
     * Left empty so the back key does nothing. The screen is left through the menu items, the
     * device admin Cancel button or the success dialog.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Receives the result of the scan started by the camera button. When parseActivityResult yields null
     * nothing changes; otherwise the scanned text replaces whatever is in the code field.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            String content = scanResult.getContents();
            codeEdit.setText(content);
        }
    }

    /**
     * Wires the views, keyboard actions and buttons, then reports one analytics screen view. The
     * keyboard Done action and the send button both end in submitRegistration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);

        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

        CharSequence title = getTitle();

        // Looks up the platform's action bar title view by resource name. When no such view is
        // found, the null check below leaves the title in its default font.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = (TextView) getWindow().findViewById(titleId);
        Typeface itemTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat_Regular.ttf");
        if (actionBarTitle != null) actionBarTitle.setTypeface(itemTypeface);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        // A transparent icon hides the action bar logo while the up affordance stays enabled.
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));
        // Kept so the anonymous listeners can hand an Activity to IntentIntegrator and startActivity.
        activity = this;
        //BUILD TEXT VIEW

        installTxtView = (TextView) findViewById(R.id.install_txt);
        installTxtView.setTypeface(typeface);

        installTitlePhoneView = (TextView) findViewById(R.id.install_title_phone);
        installTitlePhoneView.setTypeface(typeface);

        installTitleCodeView = (TextView) findViewById(R.id.install_title_code);
        installTitleCodeView.setTypeface(typeface);

        //BUILD PHONE EDIT

        phoneEdit = (EditText) findViewById(R.id.install_txt_phone);
        phoneEdit.setTypeface(typeface);
        TextView.OnEditorActionListener phoneEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // event == null limits this to the soft keyboard's own Next action. A hardware
                // Enter arrives with a KeyEvent and returns false, which leaves it to default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT && event == null) {
                    codeEdit.requestFocus();
                    return true;
                }
                return false;
            }
        };


        phoneEdit.setOnEditorActionListener(phoneEditorActionListener);


        //BUILD CODE EDIT

        codeEdit = (EditText) findViewById(R.id.install_txt_code);
        codeEdit.setTypeface(typeface);
        TextView.OnEditorActionListener codeEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Same rule for Done: the keyboard action submits exactly like the send button
                // does.
                if (actionId == EditorInfo.IME_ACTION_DONE && event == null) {
                    InstallActivity.submitRegistration(InstallActivity.this);
                    return true;
                }
                return false;
            }
        };


        codeEdit.setOnEditorActionListener(codeEditorActionListener);

        final Button sendButton = (Button) findViewById(R.id.install_bt_send);
        sendButton.setTypeface(typeface);
        ImageButton cameraButton = (ImageButton) findViewById(R.id.install_bt_camera);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InstallActivity.submitRegistration(InstallActivity.this);
            }
        });


        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan starts as an activity for result, and the text comes back in
                // onActivityResult.
                IntentIntegrator cameraScanner = new IntentIntegrator(activity);
                cameraScanner.initiateScan();
            }
        });


        App app = (App) getApplication();
        tracker = app.getTracker();
        tracker.setScreenName("Image/Install");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi=getMenuInflater();
        // help_install supplies the home and help items handled in onOptionsItemSelected.
        mi.inflate(R.menu.help_install, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home and help each start their target activity and then finish this one, so Back from there
     * does not return here. Any other item goes to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()){
            case R.id.action_home:{
                i=new Intent(this.getApplicationContext(),MainActivity.class);
                activity.startActivity(i);
                finish();
                return true;
            }
            case R.id.action_help: {
                i=new Intent(this.getApplicationContext(),FleetHelpActivity.class);
                activity.startActivity(i);
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Static, so it works only through the given instance. Lengths are counted on the raw text,
     * spaces included: phone at least 10 characters and code at least 9. Example: phone
     * "5512345678" (10) with code "12345678" (8) fails on the code and shows the invalid code
     * message.
     */
    static public void submitRegistration(InstallActivity installActivity) {
        if (installActivity.phoneEdit.getText().toString().length() >= 10
                && installActivity.codeEdit.getText().toString().length() >= 9) {

            String phoneNumber = installActivity.phoneEdit.getText().toString();
            String code = installActivity.codeEdit.getText().toString();
            // The value stored under getPhoneSerial becomes the task's registrationId.
            String gcmCode = new AppPreferences(installActivity.getApplicationContext()).getPhoneSerial();

            // An inner-class instance bound to installActivity, so the task's callbacks use that
            // activity's dialogs and resources.
            RegisterTask registerTask = installActivity.new RegisterTask(code, phoneNumber, gcmCode);
            // Executing before the dialog exists is fine. onPostExecute is posted to the main
            // thread and cannot run until this method has returned and progressDialog is set.
            registerTask.execute(new Void[0]);
            CharSequence message = installActivity.getText(R.string.message_sending);
            installActivity.progressDialog =new ProgressDialog(installActivity);
            installActivity.progressDialog.setMessage(message);
            installActivity.progressDialog.setIndeterminate(true);
            installActivity.progressDialog.setCancelable(false);
            installActivity.progressDialog.show();

        } else {
            String title = installActivity.getString(R.string.message_attention);
            // When both fields are too short, only the phone number message is shown.
            if (installActivity.phoneEdit.getText().toString().length() < 10) {

                installActivity.showMessage(title, installActivity.getString(R.string.message_invalid_data) + ":" + installActivity.getString(R.string.message_invalid_phone_number));

            } else {
                installActivity.showMessage(title, installActivity.getString(R.string.message_invalid_data) + ":" + installActivity.getString(R.string.message_invalid_register_cod));

            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to this screen, including from the settings screens opened by the
        // dialogs. The preference writes below therefore repeat, and the permission checks
        // re-prompt until granted.
        AppPreferences appPreferences=new AppPreferences(getApplicationContext());


        String gcmCode = appPreferences.getGcmKey();

        // An empty GCM key starts GcmRegisterActivity on top of this screen. The rest of onResume
        // still runs in this pass.
        if (gcmCode.equals("")){

            Intent gcmIntend=new Intent(getApplicationContext(),GcmRegisterActivity.class);
            activity.startActivity(gcmIntend);
        }
        // Fixed values are rewritten on each resume: battery option and notification flags on,
        // network Wi-Fi and charging flags off, local settings enabled.
        appPreferences.setLoginControlIncident(3);
        // ensureEditor has to run before editor is used directly. The commit writes the raw
        // pref_battery_option key.
        appPreferences.ensureEditor();
        appPreferences.editor.putBoolean("pref_battery_option",true);
        appPreferences.editor.commit();
        appPreferences.setNetworkWifi(false);
        appPreferences.setNetworkCharging(false);
        appPreferences.setNotification(true);

        appPreferences.setLocalSettingsEnabled(true);

        String registerCode = appPreferences.getRegisterCode();
        // A stored register code of "0000" brings up the session expired notice. The form stays in
        // place for a new registration.
        if (registerCode.equals("0000")) {
            showMessage(getString(R.string.message_attention), getString(R.string.message_session_expired));
        }


        ComponentName componentName = new ComponentName(getApplicationContext(), DeviceAdminBroadcastReceiver.class);
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        boolean mDeviceAdminActive = devicePolicyManager.isAdminActive(componentName);

        // Device admin is checked first. Usage access is checked only once admin is active, so at
        // most one of the two permission dialogs appears per resume.
        if (!mDeviceAdminActive) {
            showDeviceAdminDialog();
        }else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                checkUsageAccess();
            }


        }


        super.onResume();

    }

    /**
     * Generic non-cancellable alert whose only button dismisses it. It shows validation errors,
     * the session expired notice and every RegisterTask failure.
     */
    public void showMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        alertDialogBuilder.create();


        alertDialogBuilder.show();
    }

    /**
     * Expects progressDialog to have been created by submitRegistration, and clears the reference
     * so the next submission builds a fresh dialog.
     */
    static public void dismissProgress(InstallActivity registerActivity) {
        registerActivity.progressDialog.dismiss();
        registerActivity.progressDialog=null;
    }

    /**
     * doInBackground returns "success" or "failed", but onPostExecute decides by responseCode
     * alone. errorMessage is written on the worker thread for each non-200 outcome and read back
     * on the main thread after the task ends.
     */
    public class RegisterTask extends AsyncTask {

        public String code;
        public String phone;
        public String registrationId;
        public String errorMessage;

        /**
         * Stays 0 until register() returns. A NetworkException leaves it at 0, which onPostExecute
         * treats as failure and answers with the network error text.
         */
        public int responseCode = 0;
        /**
         * Acquired in doInBackground and released by whichever of onPostExecute or onCancelled
         * runs. Both check isHeld first.
         */
        public PowerManager.WakeLock wakeLock=null;

        public RegisterTask(String code, String phone, String registrationId) {
            this.code = code;
            this.phone = phone;
            this.registrationId = registrationId;
        }


        /**
         * Runs instead of onPostExecute if the task is cancelled. It closes the progress dialog,
         * releases the wake lock and shows whatever errorMessage holds.
         */
        @Override
        public void onCancelled() {

            InstallActivity.dismissProgress(InstallActivity.this);
            String message = errorMessage;
            if (wakeLock.isHeld()) wakeLock.release();
            showMessage(getString(R.string.message_attention), message);


        }

        @Override
        public Object doInBackground(Object[] params) {
            String result = "failed";
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK keeps the screen and CPU on while the request runs.
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "InstallWakeLock");
            wakeLock.acquire();

            RegisterRequest req = null;
            try {
                req = new RegisterRequest(getApplicationContext(), code, phone, registrationId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                responseCode = req.register();

            } catch (NetworkException networkException) {

                // The shown text is the network failure prefix plus the exception's own
                // description for this context. Returning here skips the status mapping below.
                errorMessage = getString(R.string.message_failed_network) + " : " + networkException.describe(getApplicationContext());
                new StringBuilder(" Register failed ").append(errorMessage).toString();
                networkException.printStackTrace();


                return result;
            }

            new StringBuilder(" Registering app with code ").append(code).toString();

            // Maps the HTTP status to a message: 404, 403, 409 and 406 each select their own
            // install failure text. Only 200 sets "success". Any other status, for example 500,
            // gets the generic server error.
            switch (responseCode) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    errorMessage = getString(R.string.message_failed_install_code_unauthorized);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    errorMessage = getString(R.string.message_failed_install_device_forbidden);
                    break;
                case 409:
                    errorMessage = getString(R.string.message_failed_install_conflict);
                    break;
                case 406:
                    errorMessage = getString(R.string.message_failed_install_phone_already_registered);
                    break;
                case HttpURLConnection.HTTP_OK:
                    result = "success";

                    break;
                default:
                    errorMessage = getString(R.string.message_failed_network_server_error);
                    break;
            }


            return result;

        }


        /**
         * Dismisses the progress dialog first, then releases the wake lock on either branch. A 200
         * leads to the success dialog, anything else to errorMessage in an alert.
         */
        @Override
        public void onPostExecute(Object o) {

            String message;
            InstallActivity.dismissProgress(InstallActivity.this);
            if (responseCode == 200) {

                if (wakeLock.isHeld()) wakeLock.release();

                showSuccessDialog();

            } else {

                message = errorMessage;

                if (wakeLock.isHeld()) wakeLock.release();

                showMessage(getString(R.string.message_attention), message);
            }
        }
    }

}
