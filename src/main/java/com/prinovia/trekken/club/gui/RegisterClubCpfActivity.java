/*
 * Collects a CPF number, checks it locally, and starts RegisterCpfService to submit it, then waits
 * for that service's broadcast to report the outcome. The submit button first requires a stored
 * challenge token, then a CPF whose check digits pass isValidCpf. Only then is the CPF committed
 * to preferences, a progress dialog shown and the service started. The result receiver is
 * registered in onResume and unregistered in onPause, with the static registrationActive flag
 * recording which happened. The receiver closes the progress dialog before showing a success or
 * failure dialog. When AppPreferences.isNotBrazil() is true, a dialog blocks the form and returns
 * to MainActivity.
 */
package com.prinovia.trekken.club.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.dialogs.VoucherDialog;

import com.prinovia.trekken.R;
import com.prinovia.trekken.challenge.gui.RegisterChallengeActivity;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.network.challenge.service.RegisterCpfService;

public class RegisterClubCpfActivity extends Activity {

    // whether the result receiver is currently registered
    public static boolean registrationActive = false;

    /**
     * Created by startCpfRegistration and set back to null by dismissProgress or onPause, so null
     * means no submission is shown as in progress.
     */
    public ProgressDialog progressDialog;

    /**
     * Registered in onResume for the "CHALLENGE_INTENT_FILTER" action. Missing extras read as
     * false, so a broadcast that sets neither of the two flags it acts on is ignored.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle results = intent.getExtras();

            if(results != null){
                boolean challengeLeaderboardData = results.getBoolean("KEY_REQUEST_CODE_FINISH");
                boolean challengeTokenRefreshFinish = results.getBoolean("KEY_REGISTER_FINISH_CLUB");
                boolean leaderboardRefreshFinish = results.getBoolean("KEY_REFRESH_FINISH");
                boolean cancelRequest = results.getBoolean("KEY_CANCEL");
                boolean submissionFailed = results.getBoolean("KEY_FAILED");
                boolean smsFinish = results.getBoolean("KEY_SMS");

                // Success is tested first, so a broadcast carrying both the finish flag and the
                // failed flag is treated as a success.
                if(challengeTokenRefreshFinish){
                    // stop loading
                    RegisterClubCpfActivity.dismissProgress(RegisterClubCpfActivity.this);

                    // congratulations
                    showSuccessDialog();

                } else if(submissionFailed){
                    RegisterClubCpfActivity.dismissProgress(RegisterClubCpfActivity.this);

                    String title = getString(R.string.message_attention);
                    String message = getString(R.string.club_card_dialog_message_failed);

                    // Defaults to an empty string, so without an error extra the dialog shows the
                    // failure text followed by a period and a line break.
                    String error_message_extra = results.getString("KEY_ERROR_MESSAGE", "");

                    showMessageDialog(title, message + ".\n" + error_message_extra, false);
                }
            }

        }
    };

    /**
     * Set from the "show_message_back" launch extra at the end of onCreate. When true,
     * showSuccessDialog appends a second paragraph to the success text.
     */
    public boolean showBackMessage = false;

    /**
     * Static wrapper that lets the click listener run the instance's isValidCpf.
     */
    public static boolean checkCpf(RegisterClubCpfActivity registerClubCpfActivity, String value)
    {
        return registerClubCpfActivity.isValidCpf(value);
    }

    /**
     * Shows the congratulation dialog after the service reports success. Confirming it finishes
     * the activity that the dialog hands to the callback.
     */
    public void showSuccessDialog()
    {
        class FinishActivityCallback implements VoucherDialog.VoucherCallback {
            /**
             * The constructor argument is not stored; onConfirm acts only on the activity passed
             * to it.
             */
            public FinishActivityCallback(RegisterClubCpfActivity activity) {}

            @Override
            public void onConfirm(Activity activity) {
                activity.finish();
            }
        }

        String title = getString(R.string.txt_congratulations);

        String message = getString(R.string.club_card_dialog_message_success_cpf);

        if(showBackMessage){
            // Two line breaks keep the back message as a separate paragraph below the success
            // text.
            message +=  new StringBuilder("\n\n").append(getString(R.string.club_card_dialog_message_success_cpf_back)).toString();
        }

        VoucherDialog.showVoucherWithCallback(this, title, message, true, new FinishActivityCallback(this)).show();
    }

    /**
     * Shows an indeterminate progress dialog before starting the service, and the intent carries
     * no extras. The dialog stays up until the receiver or onPause dismisses it.
     */
    public final void startCpfRegistration(){
        Intent mServiceIntent;
        mServiceIntent = new Intent(getApplicationContext(), RegisterCpfService.class);

        String progressMessage = getString(R.string.message_loading_register);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        startService(mServiceIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RegisterClubCpfActivity.this.setContentView(R.layout.activity_register_cpf_club);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));

        Typeface typeFontRegular = Typeface.createFromAsset(getApplicationContext().getAssets(),
                "fonts/Montserrat_Regular.ttf");

        // bar title text
        getTitle();
        // Looks up the platform's own action bar title view by resource name. The lookup can find
        // no view, so the typeface is applied only when one exists.
        final int actionFoo =  Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView yourTextView = (TextView) getWindow().findViewById(actionFoo);
        Typeface font3 = Typeface.createFromAsset( this.getAssets(), "fonts/Montserrat_Regular.ttf" );
        if (yourTextView != null ) yourTextView.setTypeface(font3);

        // title
        TextView title = (TextView) findViewById(R.id.best_drivers_club_tv);
        title.setTypeface(typeFontRegular);

        TextView subtitle = (TextView) findViewById(R.id.best_drivers_club_tv2);
        subtitle.setTypeface(typeFontRegular);

        final TextView cpfEdit = (TextView) findViewById(R.id.best_drivers_club_edit_cpf);
        cpfEdit.setTypeface(typeFontRegular);

        final Button button = (Button) findViewById(R.id.best_drivers_club_enjoy);
        button.setTypeface(typeFontRegular);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                String cpfValue = cpfEdit.getText().toString();
                String challengeToken = appPreferences.getChallengeToken();

                // A missing challenge token sends the user to the challenge prompt before the CPF
                // is checked at all. In the next branch the empty-field test short-circuits before
                // isValidCpf runs.
                if(challengeToken.equals("")){
                    showChallengeDialog();
                } else if(cpfValue.length() <= 0 || !RegisterClubCpfActivity.checkCpf(RegisterClubCpfActivity.this ,cpfValue)){
                    String title = getString(R.string.message_attention);
                    String message = getString(R.string.club_card_dialog_message_invalid_cpf);

                    showMessageDialog(title, message, false);
                } else {
                    // Store value into preferences
                    appPreferences.ensureEditor();
                    // commit() writes synchronously, so the CPF is already stored when the service
                    // is started below.
                    appPreferences.editor.putString("pref_challenge_cpf", cpfValue);
                    appPreferences.editor.commit();

                    // submit
                    startCpfRegistration();
                }
            }
        });


        Intent notifyIntent = getIntent();

        // The flag defaults to false when the intent has no extras.
        if(notifyIntent != null){
            Bundle results = notifyIntent.getExtras();

            if(results != null){
                showBackMessage = results.getBoolean("show_message_back", false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The back item opens MainActivity explicitly and finishes this screen instead of
            // returning through the back stack.
            case R.id.action_back:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // unregister only if we active registration

        if(registrationActive){
            // Closing the dialog here means the screen is not left showing progress after the
            // receiver that would close it has been unregistered.
            if(progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }

            unregisterReceiver(resultReceiver);
        }

        // Reset in every case, so the next onResume decides afresh whether the receiver is
        // registered.
        registrationActive = false;

        super.onPause();
    }

    @Override
    public void onResume() {

        // In this branch the receiver is not registered and registrationActive stays false, so
        // onPause skips the unregister call. The non-cancelable dialog can only be left through
        // OK, which opens MainActivity in a new task and finishes this activity.
        if(AppPreferences.isNotBrazil()){
            String title = getString(R.string.message_attention);
            String message = getString(R.string.club_message_not_available);

            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterClubCpfActivity.this);

            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);

            String okLabel = getString(R.string.txt_ok);
            builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();

                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    finish();
                }
            });

            builder.create();
            builder.show();

        } else {
            // form
            registerReceiver(resultReceiver, new IntentFilter("CHALLENGE_INTENT_FILTER"));

            // Set only after registration, which pairs with the check in onPause.
            registrationActive = true;
        }

        super.onResume();
    }

    // validates the two CPF check digits
    public final boolean isValidCpf(String cpf)
    {
        // The largest possible sum is 9 times the weights 11 down to 2, which is 585, and 5850
        // after multiplying by 10. The float arithmetic therefore stays exact.
        float c1 = 0;
        float c2 = 0;
        boolean goodCpf = true;

        // Anything other than exactly 11 digits is rejected, so Integer.parseInt only sees digits.
        // All zeros is rejected explicitly because every sum is 0 and both check digits would pass.
        if(!cpf.matches("\\d{11}") || cpf.equals("00000000000")){
            return false;
        }

        // compute first digit
        for(int i = 1; i <= 9; ++i) {
            // First check digit: the first nine digits are weighted 10 down to 2. For 11144477735
            // the sum is 162, and 1620 % 11 is 3, which matches the tenth digit 3.
            c1 += (11 - i) * Integer.parseInt(cpf.substring(i - 1, i));
        }

        c1 = c1 * 10 % 11;

        // A remainder of 10 maps to check digit 0.
        if(c1 == 10 || c1 == 11){
            c1 = 0;
        }

        // If the first digit fails, the second is never computed and false is returned.
        goodCpf = (c1 == Integer.parseInt(cpf.substring(9, 10))) ;

        // if valid keep on with the process

        if (goodCpf) {
            // compute second digit
            for(int i = 1; i <= 10; ++i) {
                // Second check digit: the first ten digits, now including the first check digit,
                // are weighted 11 down to 2. For 11144477735 the sum is 204, and 2040 % 11 is 5,
                // which matches the last digit 5, so the number is accepted.
                c2 += (12 - i) * Integer.parseInt(cpf.substring(i - 1, i));
            }

            c2 = c2 * 10 % 11;

            if(c2 == 10 || c2 == 11){
                c2 = 0;
            }

            goodCpf = (c2 == Integer.parseInt(cpf.substring(10, 11))) ;
        }

        return goodCpf;
    }

    /**
     * The positive flag is passed straight to VoucherDialog.showVoucher. Every call in this class
     * passes false.
     */
    public void showMessageDialog(String title1, String message, boolean positive)
    {
        VoucherDialog.showVoucher(this, title1, message, positive).show();
    }

    /**
     * Shown when no challenge token is stored. Confirming opens RegisterChallengeActivity in a new
     * task and finishes the activity handed to the callback.
     */
    public void showChallengeDialog() {
        class OpenChallengeCallback implements VoucherDialog.VoucherCallback {
            public OpenChallengeCallback(RegisterClubCpfActivity activity) {}

            @Override
            public void onConfirm(Activity activity) {
                Intent intent = new Intent(activity.getApplicationContext(), RegisterChallengeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        }

        String title = getString(R.string.message_attention);
        String message =  getString(R.string.club_card_dialog_message_challenge);

        VoucherDialog.showVoucherWithCallback(this, title, message, false, new OpenChallengeCallback(this)).show();
    }

    /**
     * The null check makes repeated calls harmless. Both receiver branches call it, and onPause
     * may already have cleared the dialog.
     */
    public static void dismissProgress(RegisterClubCpfActivity activity) {
        if(activity.progressDialog != null){
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
