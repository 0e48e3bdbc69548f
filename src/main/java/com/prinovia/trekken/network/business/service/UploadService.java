package com.prinovia.trekken.network.business.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.notification.TripNotifier;
import app.update.UploadTask;

import com.prinovia.trekken.R;

/**
 * Sends the business upload queue: each start runs one UploadTask pass over the queue, and the
 * service stops itself when the pass ends (UploadTask.onPostExecute calls notifyStateChanged).
 * Callers start it only while running is false; from API 26 they use startForegroundService,
 * so every start puts the service in the foreground.
 */
public class UploadService extends Service
{
    /** True from the start of a pass until UploadTask reports its end or cancellation. */
    public static boolean running = false;
    /** Set by the task screens before they start the service; cleared when its pass begins. */
    public static boolean firstRun = false;
    public static UploadService instance = null;

    public int notificationId = 129404;

    /**
     * Called with false when a pass has ended: the flag is cleared and the running service
     * stops itself.
     */
    public static void notifyStateChanged(boolean uploading)
    {
        running = uploading;
        if (!uploading && instance != null)
        {
            instance.stopSelf();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (Build.VERSION.SDK_INT >= 26)
        {
            TripNotifier notifier = new TripNotifier(getApplicationContext());
            startForeground(notificationId, notifier.buildNotification(getString(R.string.message_location_notification_title), getString(R.string.message_sending)));
        }

        // A start that arrives while a pass is still running adds nothing; that pass sends the
        // entries queued meanwhile too.
        if (!running)
        {
            running = true;
            firstRun = false;
            new UploadTask(getApplicationContext()).execute();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
