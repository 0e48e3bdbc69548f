package com.prinovia.trekken.network.challenge.service;

import android.app.IntentService;
import android.content.Intent;

import app.challenge.network.ChallengeAuthClient;
import app.server.request.ServerRequest;
import app.update.BroadcastSender;

import org.json.JSONException;

/**
 * Sends the club CPF (ChallengeAuthClient.registerCpf) off the main thread;
 * RegisterClubCpfActivity gets the result on "CHALLENGE_INTENT_FILTER".
 */
public class RegisterCpfService extends IntentService
{
    public RegisterCpfService()
    {
        super("RegisterCpfService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        int status = 0;
        try
        {
            status = new ChallengeAuthClient(getApplicationContext()).registerCpf();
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
