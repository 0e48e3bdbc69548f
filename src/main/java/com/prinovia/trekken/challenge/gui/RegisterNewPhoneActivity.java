/*
 * Registers the phone number saved as the challenge number as the user's new phone. When the
 * screen starts, it copies that number into a temporary preference. Depending on a length check of
 * the number, it may also start RegisterNewPhoneService and show a progress dialog that the user
 * cannot cancel. Results come back as broadcasts to a receiver registered in onCreate, which
 * dismisses the progress dialog and shows an OK dialog with success or failure text; OK finishes
 * the activity. The started flag stops each later onStart from launching registration again, and
 * only the try-again button clears it, through retry.
 */
package com.prinovia.trekken.challenge.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import app.contacts.db.ContactsUtil;
import app.badge.AppPreferences;
import app.notification.NewPhoneNotificationHelper;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.network.challenge.service.RegisterNewPhoneService;

public class RegisterNewPhoneActivity extends Activity {

	/**
	 * Points at this same instance from onCreate on. Dialogs and the home menu item use it as
	 * their context, so it is null until onCreate runs.
	 */
	public Activity activity = null;
	/**
	 * Set only by startRegistration and reset to null by the receiver once it is dismissed. Null
	 * means this code is not showing a progress dialog.
	 */
	public ProgressDialog progressDialog = null;
	
	public boolean started = false;

    /**
     * Receives "CHALLENGE_INTENT_FILTER" broadcasts only between onCreate and onDestroy. Of the
     * flags read, only registerFinish, failed and sms change anything, and registerFinish wins
     * when several are set.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
    		Bundle b = intent.getExtras();
    		if (b != null) { 
    			boolean requestCodeFinish = b.getBoolean("KEY_REQUEST_CODE_FINISH");
    			boolean registerFinish = b.getBoolean("KEY_REGISTER_FINISH");
    			boolean refreshFinish = b.getBoolean("KEY_REFRESH_FINISH");
    			boolean cancel = b.getBoolean("KEY_CANCEL");
    			boolean failed = b.getBoolean("KEY_FAILED");
    			boolean sms = b.getBoolean("KEY_SMS");
    			
    			// Success takes the first branch, so a broadcast that sets both registerFinish and
    			// failed still shows the success text.
    			if (registerFinish) { 
    				
    				// Stop the progress dialog
        			if (progressDialog != null) {
        				progressDialog.dismiss();
        			}
        			progressDialog = null;
        			
    				showMessage(getString(R.string.new_digit_message_success),true);
        			
    			} else if (failed || sms) { 
    				// Verification did not complete
    				
    				// Stop the progress dialog
        			if (progressDialog != null) {
        				progressDialog.dismiss();
        			}
        			progressDialog = null;
        			
    				// The error text is the base message, a blank line, then KEY_ERROR_MESSAGE.
    				// That key defaults to an empty string, so without a detail the message just
    				// ends in two line breaks.
    				String newDigitMessageError = getString(R.string.message_failed_register);
    				String message = b.getString("KEY_ERROR_MESSAGE","");
    				newDigitMessageError += "\n\n"+message;
    				
    				showMessage(newDigitMessageError,true);
    			}
    		}
        }
    };
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_gcm);
	    
	    activity = this;
	    
		IntentFilter filter = new IntentFilter("CHALLENGE_INTENT_FILTER");
		// From API 33 the receiver is registered as not exported, so only broadcasts from this
		// app's own package reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(resultReceiver, filter);
		}
	    
        Typeface typefaceRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");
        
        Button tryagain = (Button)findViewById(R.id.install_bt_try_again);
        tryagain.setTypeface(typefaceRegular);
        tryagain.setOnClickListener(new View.OnClickListener() {  
		    @Override
		    public void onClick(View v) {
		    	// Goes through the static retry rather than calling startRegistration directly, so
		    	// the started guard is cleared first.
		    	retry(RegisterNewPhoneActivity.this);
		    }
        });
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_install, menu);
        return super.onCreateOptionsMenu(menu);
    };
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()){
			case R.id.action_home:
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				activity.startActivity(intent);
                finish();
                return true;
            default:
		    	return super.onOptionsItemSelected(item);
		}
    }
    
    @Override
    public void onBackPressed() {
        // Back does nothing here. The user leaves through the home menu item or the OK button of
        // the result dialog.
        return;
    }
	
	@Override
    public void onDestroy() {
        // Must stay paired with the registration in onCreate, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Remove any previously posted notifications
		new NewPhoneNotificationHelper(getApplicationContext()).cancel(1701);
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the activity becomes visible, including after returning from another
        // screen. The started guard turns these repeats into no-ops.
        startRegistration();

    }

    /**
     * Clearing started first is what lets startRegistration pass its guard a second time.
     */
    public static void retry(RegisterNewPhoneActivity instance) {

    	instance.started = false;
    	instance.startRegistration();
    	
    }
    
    public final void startRegistration() {

    	// started is set here and cleared only by retry, so a later onStart gets no further than this
    	// check.
    	if (started) {
    		return;
    	}
    	started = true;
    	
	   	AppPreferences appPreferences = new AppPreferences(getApplicationContext());
	    String challengePhoneNumber = appPreferences.getChallengePhoneNumber();
	    String challengeCityCode = appPreferences.getChallengeCityCode();
	    String challengeCountryCode = appPreferences.getChallengeCountryCode();
	    
	    // Store the current phone as the temporary number
	    appPreferences.ensureEditor();
	    // commit writes synchronously, so the temporary number is stored before startService below
	    // is called.
	    appPreferences.editor.putString("pref_challenge_temp_phone_number", challengePhoneNumber);
	    appPreferences.editor.commit();
	    
	    boolean isValidPhoneLength = ContactsUtil.isValidPhoneLength(challengeCountryCode,challengeCityCode,challengePhoneNumber);
		if (!isValidPhoneLength) {
			
			Intent i = new Intent(getApplicationContext(), RegisterNewPhoneService.class);
  			startService(i);
  			
  			progressDialog = new ProgressDialog(activity);
  			progressDialog.setMessage(activity.getString(R.string.new_digit_progress_message));
  			progressDialog.setIndeterminate(true);
  			// Not cancelable, so the receiver's dismiss is the only way this code closes it.
  			progressDialog.setCancelable(false);
  			progressDialog.show();

		}
	    
    }

	/**
	 * The alert keeps the default cancelable setting, so dismissing it with back or an outside tap
	 * closes only the dialog. The activity stays open even when finishOnOk is true.
	 */
	public void showMessage(String message, boolean finishOnOk) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
		.setPositiveButton(activity.getString(R.string.txt_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (finishOnOk) { 
					finish();
				}
			}
		});
		builder.create();
		
		builder.show();
		
	}

}
