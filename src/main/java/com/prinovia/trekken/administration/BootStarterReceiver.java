package com.prinovia.trekken.administration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.badge.AppPreferences;
import app.location.activity.ActivityRecognitionManager;

/**
 * Starts activity recognition again after the phone boots, for the same users MainActivity
 * starts it for: a free user with a challenge token, or a business user who is logged in
 * (register code set and not expired, and a CPF).
 */
public class BootStarterReceiver extends BroadcastReceiver {

	/**
	 * Called by MainActivity where it starts activity recognition. The receiver is declared in
	 * the manifest, so nothing has to be registered at run time.
	 */
	public static void initialize() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			return;
		}

		AppPreferences pref = new AppPreferences(context);
		String registerCode = pref.getRegisterCode();
		boolean freeUser = registerCode.equals("") && !pref.getChallengeToken().equals("");
		boolean businessUser = !registerCode.equals("") && !registerCode.equals("0000") && !pref.getCpf().equals("");

		if (freeUser || businessUser) {
			new ActivityRecognitionManager(context.getApplicationContext()).start();
		}
	}
}
