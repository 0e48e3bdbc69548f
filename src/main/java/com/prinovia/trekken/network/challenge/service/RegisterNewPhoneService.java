package com.prinovia.trekken.network.challenge.service;

import android.app.IntentService;
import android.content.Intent;

import app.badge.AppPreferences;
import app.challenge.network.ChallengeAuthClient;
import app.contacts.db.ContactsUtil;
import app.server.request.ServerRequest;
import app.update.BroadcastSender;

import org.json.JSONException;

/**
 * Moves the challenge account to the phone number in the new format (the ninth digit). The number
 * RegisterNewPhoneActivity kept in pref_challenge_temp_phone_number is rebuilt with
 * ContactsUtil.buildPhoneNumber and sent as data.phone_number, while the top-level token and
 * phone_number still name the old account (ChallengeAuthClient.registerNewPhone stores the number
 * the server returns). The activity gets the result on "CHALLENGE_INTENT_FILTER".
 */
public class RegisterNewPhoneService extends IntentService
{
    public RegisterNewPhoneService()
    {
        super("RegisterNewPhoneService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        int status = 0;
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        appPreferences.ensurePreferences();
        String oldPhoneNumber = appPreferences.preferences.getString("pref_challenge_temp_phone_number", "");
        try
        {
            ChallengeAuthClient client = new ChallengeAuthClient(getApplicationContext());
            client.payload.put("phone_number", ContactsUtil.buildPhoneNumber(appPreferences.getChallengeCountryCode(),
                    appPreferences.getChallengeCityCode(), oldPhoneNumber));
            status = client.registerNewPhone();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (status == 200)
            BroadcastSender.broadcastFinish("KEY_REGISTER_FINISH", getApplicationContext());
        else
            BroadcastSender.broadcastFailure("KEY_FAILED", new ServerRequest(getApplicationContext()).getErrorMessage(status), getApplicationContext());
    }
}
