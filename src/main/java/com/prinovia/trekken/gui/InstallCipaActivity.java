/*
 * Registers the app with a single code, typed or scanned, by starting RegisterCipaService and then
 * waiting for the service's outcome as a broadcast. Each send path first stores the typed code as
 * the token in AppPreferences. submitCode then checks the length, opens a non-cancellable progress
 * dialog and starts the service with an Intent that carries no extras. cipaReceiver listens for
 * the CHALLENGE_INTENT_FILTER action from onCreate to onDestroy, closes that dialog, and shows a
 * success or failure dialog built by VoucherDialog. onResume only starts GcmRegisterActivity when
 * no GCM key is stored.
 */
package com.prinovia.trekken.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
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
import app.dialogs.VoucherDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.gui.help.FleetHelpActivity;
import com.prinovia.trekken.network.challenge.service.RegisterCipaService;

public class InstallCipaActivity extends Activity {

    /**
     * Assigned in onCreate. The static submitCode reads it through the instance it is handed.
     */
    public EditText codeEdit;
    public TextView titleCodeView;
    public TextView messageView;
    /**
     * Set by submitCode and cleared by cipaReceiver. The receiver's null check copes with a
     * broadcast that arrives while no dialog is open.
     */
    public ProgressDialog progressDialog;
    public Tracker tracker;
    public Activity activity;

    /**
     * Registered in onCreate and unregistered in onDestroy, so a result broadcast while the activity
     * is paused is received too. A missing extra reads as false. Any broadcast that carries extras
     * dismisses the progress dialog, even one that only sets the refresh, cancel or sms keys.
     * Finish takes precedence over failed.
     */
    public BroadcastReceiver cipaReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle=intent.getExtras();
            if (bundle!=null) {
                boolean finish=bundle.getBoolean("KEY_REGISTER_CIPA_FINISH");
                boolean refresh=bundle.getBoolean("KEY_REFRESH_FINISH");
                boolean cancel=bundle.getBoolean("KEY_CANCEL");
                boolean failed=bundle.getBoolean("KEY_REGISTER_CIPA_FAILED");
                boolean sms=bundle.getBoolean("KEY_SMS");


                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if(finish){
                    showSuccessDialog();
                    return;
                }
                if(failed){
                    String title ;
                    String message ;
                    title = getString(R.string.message_attention);
                    message = getString(R.string.message_failed_register);
                    String errorMessage =bundle.getString("KEY_ERROR_MESSAGE","");
                    showDialog(title,message + "\n\n" + errorMessage,false,false);
                }

            }
        }
    };


    /**
     * Wraps VoucherDialog. With exitTo true, confirming starts MainActivity in a new task and
     * finishes the activity passed to the callback; otherwise a plain voucher dialog is shown.
     * Both calls in this file pass exitTo false.
     */
    public void showDialog(String title,String message,boolean cancelable,boolean exitTo){

        if(exitTo){
            class ExitCallback implements VoucherDialog.VoucherCallback {
                @Override
                public void onConfirm(Activity activity) {
                    Intent intent = new Intent(activity.getApplicationContext(),MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
            }

            VoucherDialog.showVoucherWithCallback(InstallCipaActivity.this,title,message,cancelable, new ExitCallback()).show();

        }else{
            VoucherDialog.showVoucher(InstallCipaActivity.this,title,message,cancelable).show();
        }



    }

    /**
     * Back does nothing. The screen is left through the menu items or the success dialog's
     * confirm, which finishes the activity.
     */
    @Override
    public void onBackPressed() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            String content = scanResult.getContents();
            codeEdit.setText(content);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cipa_install);

        Typeface typeface = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");

        CharSequence title = getTitle();

        // Same action bar title lookup as the phone install screen: no view found means the
        // default font stays.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView actionBarTitle = (TextView) getWindow().findViewById(titleId);
        Typeface itemTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat_Regular.ttf");
        if (actionBarTitle != null) actionBarTitle.setTypeface(itemTypeface);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));
        activity = this;
        //BUILD TEXT VIEW

        messageView= (TextView) findViewById(R.id.install_txt);
        messageView.setTypeface(typeface);

        titleCodeView= (TextView) findViewById(R.id.install_title_code);
        titleCodeView.setTypeface(typeface);



        codeEdit= (EditText) findViewById(R.id.install_txt_code);
        codeEdit.setTypeface(typeface);
        TextView.OnEditorActionListener codeEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's Done action without a KeyEvent submits. The token is saved
                // before the length check, so a code that submitCode rejects is still stored.
                if (actionId == EditorInfo.IME_ACTION_DONE && event == null) {
                    new AppPreferences(getApplicationContext()).setCipaToken(codeEdit.getText().toString());
                    InstallCipaActivity.submitCode(InstallCipaActivity.this);
                    return true;
                }
                return false;
            }
        };


        codeEdit.setOnEditorActionListener(codeEditorActionListener);

        final Button sendButton= (Button) findViewById(R.id.install_bt_send);
        sendButton.setTypeface(typeface);
        ImageButton cameraButton= (ImageButton) findViewById(R.id.install_bt_camera);


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same order as the Done action: store the token, then validate and submit.
                new AppPreferences(getApplicationContext()).setCipaToken(codeEdit.getText().toString());
                InstallCipaActivity.submitCode(InstallCipaActivity.this);
            }
        });


        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentIntegrator cameraScanner = new IntentIntegrator(activity);
                cameraScanner.initiateScan();
            }
        });


        App app = (App) getApplication();
        tracker = app.getTracker();
        // Reports the same screen name as InstallActivity.
        tracker.setScreenName("Image/Install");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        IntentFilter intentFilter=new IntentFilter("CHALLENGE_INTENT_FILTER");
        // From API 33 a receiver registered at run time has to state whether other apps may reach
        // it. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cipaReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cipaReceiver, intentFilter);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater mi=getMenuInflater();
        mi.inflate(R.menu.help_install, menu);
        return super.onCreateOptionsMenu(menu);
    }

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


    @Override
    public void onDestroy() {
        // Must stay paired with the registration in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(cipaReceiver);
        super.onDestroy();
    }

    /**
     * Changes no preferences and asks for no permissions. It only opens GcmRegisterActivity while
     * the stored GCM key is empty, and does so again on each resume until a key is stored.
     */
    @Override
    public void onResume() {
        final AppPreferences appPreferences=new AppPreferences(getApplicationContext());

        String gcmCode=appPreferences.getGcmKey();

        if (gcmCode.equals("")){
            Intent gcmIntend=new Intent(getApplicationContext(),GcmRegisterActivity.class);
            activity.startActivity(gcmIntend);
        }


        super.onResume();

    }

    /**
     * The message is the success text followed directly by the stored company name, with no
     * separator. The dialog is cancelable, and confirming only finishes this activity without
     * opening MainActivity.
     */
    public void showSuccessDialog(){

        final AppPreferences appPreferences=new AppPreferences(getApplicationContext());
        String companyName=appPreferences.getCipaCompanyName();

        String message = getString(R.string.cipa_dialog_message_success)+companyName;
        class SuccessCallback implements VoucherDialog.VoucherCallback{

            @Override
            public void onConfirm(Activity activity) {
                activity.finish();
            }
        }
        VoucherDialog.showVoucherWithCallback(InstallCipaActivity.this,getString(R.string.txt_congratulations),message,true, new SuccessCallback()).show();

        return;

    }





    /**
     * Codes shorter than 9 characters get the invalid code dialog and start nothing. Example:
     * "ABC12345" (8) is rejected while "ABC123456" (9) passes. A passing code leads to the service
     * start, and only cipaReceiver closes the progress dialog that follows.
     */
    static public void submitCode(InstallCipaActivity installCipaActivity) {
        if (installCipaActivity.codeEdit.getText().toString().length() < 9) {

            String title = installCipaActivity.getString(R.string.message_attention);
            String message = installCipaActivity.getString(R.string.message_invalid_data) + ":" + installCipaActivity.getString(R.string.message_invalid_register_cod);
            installCipaActivity.showDialog(title,message,false,false);
            return;
        }
        String code = installCipaActivity.codeEdit.getText().toString();
        String gcmCode = new AppPreferences(installCipaActivity.getApplicationContext()).getPhoneSerial();

        Intent intent=new Intent(installCipaActivity.getApplicationContext(), RegisterCipaService.class);

        String message = installCipaActivity.getString(R.string.message_loading_request_code);



        // The dialog is in place before startService. Receiver callbacks run on the main thread,
        // so no result broadcast can be handled before this method returns.
        installCipaActivity.progressDialog=new ProgressDialog(installCipaActivity);
        installCipaActivity.progressDialog.setMessage(message);
        installCipaActivity.progressDialog.setIndeterminate(true);
        installCipaActivity.progressDialog.setCancelable(false);
        installCipaActivity.progressDialog.show();
        installCipaActivity.startService(intent);

    }

}
