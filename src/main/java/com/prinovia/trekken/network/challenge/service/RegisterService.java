package com.prinovia.trekken.network.challenge.service;

import android.app.IntentService;
import android.content.Intent;

import app.challenge.RegisterTask;
import app.challenge.network.ChallengeAuthClient;
import app.server.request.ServerRequest;
import app.update.BroadcastSender;

import org.json.JSONException;

/**
 * Registers the challenge user with the SMS code (ChallengeAuthClient.register) off the main
 * thread; RegisterChallengeActivity gets the result on "CHALLENGE_INTENT_FILTER".
 */
public class RegisterService extends IntentService
{
    public RegisterService()
    {
        super("RegisterService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        int status = 0;
        RegisterTask.isRunning = true;
        try
        {
            status = new ChallengeAuthClient(getApplicationContext()).register();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        finally
        {
            RegisterTask.isRunning = false;
        }

        if (status == 200)
            BroadcastSender.broadcastFinish("KEY_REGISTER_FINISH", getApplicationContext());
        else
            BroadcastSender.broadcastFailure("KEY_FAILED", new ServerRequest(getApplicationContext()).getErrorMessage(status), getApplicationContext());
    }
}
