package com.prinovia.trekken.network.challenge.service;

import android.app.IntentService;
import android.content.Intent;

import app.challenge.network.ChallengeAuthClient;
import app.server.request.ServerRequest;
import app.update.BroadcastSender;

import org.json.JSONException;

/**
 * Renews the challenge token and sends the changed profile (ChallengeAuthClient.refresh) off the
 * main thread, then broadcasts the result on "CHALLENGE_INTENT_FILTER".
 */
public class RegisterRefreshService extends IntentService
{
    public RegisterRefreshService()
    {
        super("RegisterRefreshService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        int status = 0;
        try
        {
            status = new ChallengeAuthClient(getApplicationContext()).refresh();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (status == 200)
            BroadcastSender.broadcastFinish("KEY_REFRESH_FINISH", getApplicationContext());
        else
            BroadcastSender.broadcastFailure("KEY_FAILED", new ServerRequest(getApplicationContext()).getErrorMessage(status), getApplicationContext());
    }
}
