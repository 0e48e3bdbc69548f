package com.prinovia.trekken.network.challenge.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.badge.AppPreferences;
import app.update.BroadcastSender;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS the SMS Retriever caught after RegisterRequestCodeService asked for the code:
 * keeps the code it carries in pref_challenge_sms_code_received, where RegisterChallengeActivity
 * compares it with the code the server sent, and tells the screen with KEY_SMS on
 * "CHALLENGE_INTENT_FILTER".
 */
public class SmsBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS)
            return;

        Matcher code = Pattern.compile("\\d+").matcher(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE, ""));
        if (!code.find())
            return;

        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.ensureEditor();
        appPreferences.editor.putInt("pref_challenge_sms_code_received", Integer.parseInt(code.group()));
        appPreferences.editor.commit();

        BroadcastSender.broadcastFinish("KEY_SMS", context);
    }
}
