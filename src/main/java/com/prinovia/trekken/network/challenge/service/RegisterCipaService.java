package com.prinovia.trekken.network.challenge.service;

import android.app.IntentService;
import android.content.Intent;

import app.challenge.network.ChallengeAuthClient;
import app.server.request.ServerRequest;
import app.update.BroadcastSender;

import org.json.JSONException;

/**
 * Registers the CIPA code that InstallCipaActivity stored as pref_cipa_token
 * (ChallengeAuthClient.registerCipa) off the main thread; the activity gets the result on
 * "CHALLENGE_INTENT_FILTER".
 */
public class RegisterCipaService extends IntentService
{
    public RegisterCipaService()
    {
        super("RegisterCipaService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        int status = 0;
        try
        {
            status = new ChallengeAuthClient(getApplicationContext()).registerCipa();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (status == 200)
            BroadcastSender.broadcastFinish("KEY_REGISTER_CIPA_FINISH", getApplicationContext());
        else
            BroadcastSender.broadcastFailure("KEY_REGISTER_CIPA_FAILED", new ServerRequest(getApplicationContext()).getErrorMessage(status), getApplicationContext());
    }
}
