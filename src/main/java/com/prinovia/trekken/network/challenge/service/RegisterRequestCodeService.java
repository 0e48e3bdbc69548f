package com.prinovia.trekken.network.challenge.service;

import android.app.IntentService;
import android.content.Intent;

import app.challenge.RegisterTask;
import app.challenge.network.ChallengeAuthClient;
import app.network.error.NetworkException;
import app.server.request.ServerRequest;
import app.update.BroadcastSender;

import org.json.JSONException;

/**
 * Asks the server to send the SMS code to the phone number (ChallengeAuthClient.requestCode) off
 * the main thread; RegisterChallengeActivity gets the result on "CHALLENGE_INTENT_FILTER" and then
 * waits for the SMS.
 */
public class RegisterRequestCodeService extends IntentService
{
    public RegisterRequestCodeService()
    {
        super("RegisterRequestCodeService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        int status = 0;
        String message = null;
        RegisterTask.isRunning = true;
        try
        {
            status = new ChallengeAuthClient(getApplicationContext()).requestCode();
        }
        catch (NetworkException e)
        {
            e.printStackTrace();
            message = e.describe(getApplicationContext());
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
            BroadcastSender.broadcastFinish("KEY_REQUEST_CODE_FINISH", getApplicationContext());
        else
            BroadcastSender.broadcastFailure("KEY_FAILED", message != null ? message : new ServerRequest(getApplicationContext()).getErrorMessage(status), getApplicationContext());
    }
}
