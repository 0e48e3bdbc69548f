package com.prinovia.trekken.network.business.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import app.badge.AppPreferences;
import app.network.error.NetworkException;
import app.server.messages.AdminDataSyncer;

import org.json.JSONException;

/**
 * The background form of UpdateDataActivity's sync: LocationService starts it once a day, it
 * runs AdminDataSyncer.syncAdminData on a background task and stops itself. As on that screen, a
 * failed sync stores the current time plus 604,500,000 ms (7 days minus 5 minutes) as the last
 * sync time, which postpones the next attempt.
 */
public class UpdateDataService extends Service
{
    public UpdateTask updateTask = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // One sync at a time; a start while it runs adds nothing.
        if (updateTask == null)
        {
            updateTask = new UpdateTask();
            updateTask.execute();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public class UpdateTask extends AsyncTask<Void, Void, Integer>
    {
        @Override
        public Integer doInBackground(Void... voids)
        {
            try
            {
                AdminDataSyncer adminDataSyncer = new AdminDataSyncer(getApplicationContext());
                return adminDataSyncer.syncAdminData();
            }
            catch (JSONException | NetworkException e)
            {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public void onPostExecute(Integer responseCode)
        {
            if (responseCode != 200)
            {
                AppPreferences appPreferences = new AppPreferences(getApplicationContext());
                appPreferences.setAuthorizedLastSyncApp(System.currentTimeMillis() + 604500000L);
            }
            updateTask = null;
            stopSelf();
        }
    }
}
