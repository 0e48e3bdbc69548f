/*
 * Runs APK downloads under a partial wake lock. onCreate creates the lock, each start command
 * acquires it and executes an ApkDownloadTask, and a finished download calls stopSelf with its own
 * start id. onDestroy releases the lock once the service ends.
 */
package com.prinovia.trekken.network.business.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import app.update.ApkDownloadTask;

public class UpdateAppService extends Service
{
    public PowerManager powerManager;
    public PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate()
    {
        super.onCreate();
        powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "upload_service");
        // The lock is not reference counted, so several start commands acquiring it are undone by
        // the single release in onDestroy.
        wakeLock.setReferenceCounted(false);
    }

    @Override
    public void onDestroy()
    {
        wakeLock.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start command launches its own download. Those still running keep the lock, because
        // it stays held until the service is destroyed.
        wakeLock.acquire();
        ApkDownloadTask download = new ApkDownloadTask(getApplicationContext())
        {
            @Override
            public void onPostExecute(String result)
            {
                super.onPostExecute(result);
                // The last started download ends the service, and onDestroy releases the lock.
                stopSelf(startId);
            }
        };
        download.execute();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
