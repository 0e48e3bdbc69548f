/*
 * Registers an email address for the club card. Tapping the button checks that a challenge token
 * is stored and that the address is valid. It then saves the address in preferences, starts
 * RegisterEmailService and shows a progress dialog. resultReceiver handles the result broadcast
 * and shows a success or failure VoucherDialog. onResume first sends users outside Brazil back to
 * MainActivity and sends users with no challenge token toward RegisterChallengeActivity. It
 * registers the receiver only when neither case applies, and onPause unregisters it.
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
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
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
import com.prinovia.trekken.network.challenge.service.RegisterEmailService;

public class RegisterClubActivity extends Activity {

	/**
	 * Static, so all instances share it. onResume sets it only after registering, and onPause
	 * unregisters only when it is set. This keeps unregisterReceiver from running for a receiver
	 * that was never registered.
	 */
	public static boolean receiverRegistered = false;

	public ProgressDialog progressDialog;

	public BroadcastReceiver resultReceiver = new BroadcastReceiver() {
    	
    	@Override
        public void onReceive(Context context, Intent intent) {
    		Bundle b = intent.getExtras();
    		if (b != null) { 
    			boolean tokenFinish = b.getBoolean("KEY_REQUEST_CODE_FINISH");
    			boolean registerFinish = b.getBoolean("KEY_REGISTER_FINISH_CLUB");
    			boolean refreshFinish = b.getBoolean("KEY_REFRESH_FINISH");
    			boolean cancel = b.getBoolean("KEY_CANCEL");
    			boolean failed = b.getBoolean("KEY_FAILED");
    			boolean sms = b.getBoolean("KEY_SMS");
    			// Success uses the KEY_REGISTER_FINISH_CLUB extra and is checked before failed.
    			// For a failure the text is the failure message, a period, a line break and
    			// KEY_ERROR_MESSAGE; with no detail it ends in a period and a line break.
    			if (registerFinish) {
    				
					dismissProgress(RegisterClubActivity.this);

					showSuccess();
					
    			} else if (failed) {
    				
    				dismissProgress(RegisterClubActivity.this);
    				
    				String title = getString(R.string.message_attention);
    				String message = getString(R.string.club_card_dialog_message_failed);
    				String messageError = b.getString("KEY_ERROR_MESSAGE","");
    				
    				showDialog(title, message + ".\n" + messageError, false);
    				
    			}
    		}
        }
    };
    
    /**
     * Null-safe, and it clears the field after dismissing, so calling it again, as onPause may,
     * does nothing.
     */
    public static void dismissProgress(RegisterClubActivity instance) {
    	
    	if (instance.progressDialog != null) {
			instance.progressDialog.dismiss();
			instance.progressDialog = null;
		}
    	
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_register_club);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.c_blue)));
        
        Typeface typefaceRegular = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/Montserrat_Regular.ttf");
        
        final CharSequence titulo = this.getTitle();
        // Looks up the platform action bar title view by resource name, so the title can use the
        // same font. The null check covers cases where no view comes back.
        final int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android"); 
        final TextView yourTextView = (TextView) this.getWindow().findViewById(titleId); 
        final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat_Regular.ttf");
        if (yourTextView!=null) {
        	yourTextView.setTypeface(font);
        }
        
        final TextView bestDriversClubTv = (TextView)findViewById(R.id.best_drivers_club_tv);
        bestDriversClubTv.setTypeface(typefaceRegular);
        
        final TextView emailEdit = (TextView)findViewById(R.id.best_drivers_club_edit_email);
        emailEdit.setTypeface(typefaceRegular);
        
        final Button bestDriversClubEnjoy = (Button)findViewById(R.id.best_drivers_club_enjoy);
        bestDriversClubEnjoy.setTypeface(typefaceRegular);
        bestDriversClubEnjoy.setOnClickListener(new View.OnClickListener() {  
		    @Override
		    public void onClick(View v) {
		        
		        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
		        String challengeEmail = emailEdit.getText().toString();
		        
		        // Is there any stored token?
		        boolean challengeTokenValid = !appPreferences.getChallengeToken().equals("");
		        
		        // The address must be non-empty and match Patterns.EMAIL_ADDRESS, which requires a
		        // dot in the domain part. Otherwise an invalid-email dialog is shown and nothing
		        // is stored or sent.
		        if (challengeTokenValid) {
			        
			    	// Is the email valid?
			    	if ((challengeEmail.length() > 0) && (Patterns.EMAIL_ADDRESS.matcher(emailEdit.getText()).matches())) {
			    		
			    		// Store the current email
			    		appPreferences.ensureEditor();
			    		// commit writes synchronously, so the address is stored before submitEmail
			    		// starts the service.
			    		appPreferences.editor.putString("pref_challenge_email", challengeEmail);
			    		appPreferences.editor.commit();
			    		
			    		submitEmail(RegisterClubActivity.this);
			    		
			    	} else {
			    		
			    		String title = getString(R.string.message_attention);
			    		String message = getString(R.string.club_card_dialog_message_invalid_email);
			    		showDialog(title,message,false);
			    	}
			    	
		        } else {
		        	
		            showChallengeRequired();
		            
		        }
		        
		    }
        });
    
	}
	
	public static void submitEmail(RegisterClubActivity instance) {
		
		instance.startEmailRegistration();
    	
    }
     
    /**
     * The progress dialog is shown before the service starts. setCancelable is not called, so back
     * can close it, and the receiver then finds the field still set and dismisses it again without
     * harm.
     */
    public final void startEmailRegistration() {
    	
    	Intent intentEmail = new Intent(getApplicationContext(), RegisterEmailService.class);
		
		String message = getString(R.string.message_loading_register);
		
		progressDialog = new ProgressDialog(RegisterClubActivity.this);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);
		
		progressDialog.show();
		
    	startService(intentEmail);
    	
    }
    
    public void showSuccess() {
    	
    	String title = getString(R.string.txt_congratulations);
		String message = getString(R.string.club_card_dialog_message_success);
	
		// The callback finishes the activity handed to onConfirm, here this screen.
		class FinishCallback implements VoucherDialog.VoucherCallback {
	        
	    	@Override
	    	public void onConfirm(Activity activity) {
	            activity.finish();
	        }
	        
		}
			
		VoucherDialog.showVoucherWithCallback(this,title,message,true,new FinishCallback()).show();
			
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return super.onCreateOptionsMenu(menu);
    };
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()){
			case R.id.action_back:
				// Back here opens MainActivity and finishes this screen instead of returning to
				// the previous one.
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

		if (receiverRegistered) {
	    	
	    	// The progress dialog is closed together with the receiver, because a result that
	    	// arrives while paused is not delivered to this screen.
	    	if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
	    	
	        unregisterReceiver(resultReceiver);
	        
		}
		
		receiverRegistered = false;
		
		super.onPause();
        
    }

    @Override
    public void onResume() {
    
    	// Checked first, and the dialog is not cancelable, so its OK button is the only way on. OK
    	// opens MainActivity in a new task and finishes this screen, and the receiver is not
    	// registered.
    	if (AppPreferences.isNotBrazil()) {
    		
    		String title = getString(R.string.message_attention);
    		String message = getString(R.string.club_message_not_available);
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(RegisterClubActivity.this);
    		builder.setTitle(title);
    		builder.setMessage(message);
    		builder.setCancelable(false);
    		builder.setPositiveButton(getString(R.string.txt_ok), new DialogInterface.OnClickListener()  {

    			public void onClick(DialogInterface dialog, int wich) {
    				
    				dialog.dismiss();
    				
    				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				startActivity(intent);
                    finish();
    				
    			}

    		});
    		
    		builder.create();
    		
    		builder.show();
    		
    	} else if (!new AppPreferences(getApplicationContext()).hasChallengeToken()) {
    		
    		// Without a challenge token the receiver is also left unregistered, so onPause skips
    		// the unregister.
    		showChallengeRequired();
    		
    	} else {
    	
    	    IntentFilter filter = new IntentFilter("CHALLENGE_INTENT_FILTER");
    	    if (Build.VERSION.SDK_INT >= 33) {
    	    	registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	    } else {
    	    	registerReceiver(resultReceiver, filter);
    	    }
    	    // Set only after registerReceiver returns, which keeps the flag and the real
    	    // registration in step for onPause.
    	    receiverRegistered = true;
    	    	    
    	}
    	
    	super.onResume();
    	
    }

	/**
	 * finishOnOk is passed straight to VoucherDialog. Every caller here passes false.
	 */
	public void showDialog(String title, String message, boolean finishOnOk) {
	    
		VoucherDialog.showVoucher(this,title,message,finishOnOk).show();
		
	}

	public void showChallengeRequired() {
		
		String title = getString(R.string.message_attention);
		String message = getString(R.string.club_card_dialog_message_challenge);
		String buttonText = getString(R.string.txt_ok);
		
		class ChallengeCallback implements VoucherDialog.VoucherCallback {
        
	    	@Override
	    	public void onConfirm(Activity activity) {
   	    		// Uses this activity's startActivity with FLAG_ACTIVITY_NEW_TASK, then finishes
   	    		// the activity passed to onConfirm, so the club screen closes once the challenge
   	    		// screen opens.
   	    		Intent intent = new Intent(activity.getApplicationContext(), RegisterChallengeActivity.class);
   	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   	    		startActivity(intent);
	    	    activity.finish();
	        }
	        
		}
	
		VoucherDialog.showVoucherWithDismissCallback(this,title,message,false,new ChallengeCallback()).show();
		
	}
	
}
