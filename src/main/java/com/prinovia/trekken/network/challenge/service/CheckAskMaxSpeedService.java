package com.prinovia.trekken.network.challenge.service;

import android.app.IntentService;
import android.content.Intent;

import app.badge.AppPreferences;
import app.server.request.MaxSpeedRequest;

/**
 * Fetches the speed limits the server worked out for the reported places (MaxSpeedRequest,
 * "return_ask_maxspeed"). InternetBroadcastReceiver starts it when the last check is more than 2
 * days old and stores a time that lets it retry in 3 minutes; a successful check stores now, so
 * the next one follows in 2 days.
 */
public class CheckAskMaxSpeedService extends IntentService
{
    public CheckAskMaxSpeedService()
    {
        super("CheckAskMaxSpeedService");
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        try
        {
            if (new MaxSpeedRequest(getApplicationContext()).submit() == 200)
            {
                AppPreferences appPrefs = new AppPreferences(getApplicationContext());
                appPrefs.ensureEditor();
                appPrefs.editor.putLong("pref_challenge_last_check_max_speed", System.currentTimeMillis());
                appPrefs.editor.commit();
            }
        }
        // the request throws JSONException and NetworkException
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
