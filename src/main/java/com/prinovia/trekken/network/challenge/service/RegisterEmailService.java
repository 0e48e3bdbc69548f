package com.prinovia.trekken.network.challenge.service;

import android.app.IntentService;
import android.content.Intent;

import app.challenge.network.ChallengeAuthClient;
import app.server.request.ServerRequest;
import app.update.BroadcastSender;

import org.json.JSONException;

/**
 * Sends the club e-mail (ChallengeAuthClient.registerEmail) off the main thread;
 * RegisterClubActivity gets the result on "CHALLENGE_INTENT_FILTER".
 */
public class RegisterEmailService extends IntentService
{
    public RegisterEmailService()
    {
        super("RegisterEmailService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        int status = 0;
        try
        {
            status = new ChallengeAuthClient(getApplicationContext()).registerEmail();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        if (status == 200)
            BroadcastSender.broadcastFinish("KEY_REGISTER_FINISH_CLUB", getApplicationContext());
        else
            BroadcastSender.broadcastFailure("KEY_FAILED", new ServerRequest(getApplicationContext()).getErrorMessage(status), getApplicationContext());
    }
}
