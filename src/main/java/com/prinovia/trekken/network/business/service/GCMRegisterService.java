/*
 * Fetches the Firebase token and stores it in AppPreferences along with refresh timestamps.
 * onStartCommand calls startRegistration, which runs a RegisterTask in the background. A failed
 * task triggers another attempt through retryRegistration, and a static counter caps the attempts
 * at three per process. On success, the stored token is updated if it changed, and the challenge
 * refresh time is back-dated. On failure, the token refresh time is back-dated so that it looks
 * almost due.
 */
package com.prinovia.trekken.network.business.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;

import app.badge.AppPreferences;
import app.challenge.network.ChallengeAuthClient;

import com.google.firebase.iid.FirebaseInstanceId;

public class GCMRegisterService extends Service
{

    /**
     * Retries by calling startRegistration, so every retry counts against the same three-attempt
     * limit.
     */
    public static boolean retryRegistration(GCMRegisterService gcmRegisterService)
    {
        return gcmRegisterService.startRegistration();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Static, so the count is shared by every instance in the process and survives the service
     * being recreated within that process.
     */
    public static int attempts;

    /**
     * Returns true only when a non-empty token was available. Both outcomes write
     * pref_gcm_key_refresh.
     */
    public static boolean registerWithGcm(Context context)
    {
        String gcm = FirebaseInstanceId.getInstance().getToken();

        if(gcm == null || gcm.equals(""))
        {
            AppPreferences prefs = new AppPreferences(context);
            // Back-dates the refresh time by refreshRetryDelay (seven days minus three minutes),
            // so three minutes from now a full REFRESH_INTERVAL_MS will appear to have passed
            // since it.
            long refreshTime = System.currentTimeMillis() - refreshRetryDelay;
            prefs.ensureEditor();
            prefs.editor.putLong("pref_gcm_key_refresh", refreshTime);
            prefs.editor.commit();
            return false;
        }
        else
        {
            AppPreferences appPreferences = new AppPreferences(context);
            String oldValue = appPreferences.getGcmKey();
            // The token is written only when it changed, but the refresh time below is updated on
            // every successful fetch.
            if(oldValue.equals(gcm) == false)
            {
                appPreferences.ensureEditor();
                appPreferences.editor.putString("pref_gcm_key", gcm);
                appPreferences.editor.commit();
            }

            long time = System.currentTimeMillis();

            appPreferences.ensureEditor();
            appPreferences.editor.putLong("pref_gcm_key_refresh", time);
            appPreferences.editor.commit();

            time = System.currentTimeMillis();
            // The challenge refresh time is back-dated by ChallengeAuthClient.refreshWindowMillis.
            time -= ChallengeAuthClient.refreshWindowMillis;
            appPreferences.setChallengeLastRefresh(time);

            return true;
        }
    }

    @Override
    public void onCreate()
    {
    }

    public class RegisterTask extends AsyncTask<Void, String, String>
    {
        public PowerManager.WakeLock wakeLock;
        public boolean registered = false;

        @Override
        public String doInBackground(Void... params)
        {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "gmc_register_service");
            // A full wake lock is held while the token is fetched and is released in onPostExecute
            // or onCancelled if still held.
            wakeLock.acquire();

            this.registered = GCMRegisterService.registerWithGcm(getApplicationContext());
            return "finish";
        }

        @Override
        public void onCancelled()
        {
            if(wakeLock.isHeld())
                wakeLock.release();

        }
        @Override
        public void onPostExecute(String result)
        {
            if(wakeLock.isHeld())
                wakeLock.release();

            // A failed registration starts another task on the main thread. With three attempts
            // allowed, a second and a third failure end the chain.
            if(this.registered == false)
            {
                retryRegistration(GCMRegisterService.this);
            }
        }
    }

    public final boolean startRegistration()
    {
        // attempts is static but is read and incremented here through this.
        if(this.attempts < 3)
        {
            this.attempts += 1;
            RegisterTask register = new RegisterTask();
            register.execute();
            return true;
        }

        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startRegistration();
        return START_STICKY;
    }

    /**
     * 1000 × 60 × 60 × 24 × 7 ms, which is one week.
     */
    public static long REFRESH_INTERVAL_MS = 1000L * 60L * 60L * 24L * 7L;
    /**
     * 604,800,000 minus 180,000 gives 604,620,000 ms, three minutes short of the interval.
     */
    public static long refreshRetryDelay = REFRESH_INTERVAL_MS - (1000L * 60L * 3L);
}
