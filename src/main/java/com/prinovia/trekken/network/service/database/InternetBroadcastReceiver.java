/*
 * Starts background uploads when a connectivity broadcast arrives and a network is up, in one of
 * two modes chosen by stored preferences. With a register code it queues an empty task request
 * through UploadTask, starts UploadService if it is not already running (only on Wi-Fi when the
 * Wi-Fi preference is set), and stops LocationService on Wi-Fi. Otherwise, with a challenge token,
 * it starts UploadChallengeService and sometimes CheckAskMaxSpeedService. Without either, the
 * broadcast is ignored.
 */
package com.prinovia.trekken.network.service.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.badge.AppPreferences;
import app.server.messages.TaskRequest;
import app.update.UploadTask;

import com.prinovia.trekken.location.service.LocationService;
import com.prinovia.trekken.network.business.service.UploadService;
import com.prinovia.trekken.network.challenge.service.CheckAskMaxSpeedService;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.sql.SQLException;

import org.json.JSONObject;

public class InternetBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences appPrefs = new AppPreferences(context);

        // A register code takes precedence, so the challenge branch runs only when none is stored.
        if (appPrefs.hasRegisterCode()) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // getActiveNetworkInfo returns null when there is no active network, so the null check
            // must come first.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

                // Queue a task request for upload
                try {
                    // The request is queued on any connected network type, before the Wi-Fi
                    // preference is checked.
                    UploadTask.queueUpload(context,
                            TaskRequest.class.toString(),
                            (new JSONObject()).toString(),
                            4,
                            false);
                } catch (SQLException e) {
                    // A failed queue is only logged, and the upload service is still started
                    // below.
                    e.printStackTrace();
                }

                // Without the Wi-Fi preference, any connection starts the service; the static
                // running flag prevents a second start.
                if (!appPrefs.isNetworkWifi()) {
                    if (!UploadService.running) {
                        Intent upload = new Intent(context, UploadService.class);
                        context.getApplicationContext().startService(upload);
                    }
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && !UploadService.running) {
                    Intent upload = new Intent(context, UploadService.class);
                    context.getApplicationContext().startService(upload);
                }

                // Stop the location service when connected to wifi
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && LocationService.isActive) {
                    Intent locationService = new Intent(context, LocationService.class);
                    context.stopService(locationService);
                }
            }
        } else if (appPrefs.hasChallengeToken()) {
            ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                Intent uploadChallengeIntent = new Intent(context, UploadChallengeService.class);
                context.getApplicationContext().startService(uploadChallengeIntent);

                // t is one hour in milliseconds (3,600,000), so the limit is 48 hours, or
                // 172,800,000 ms.
                long t = 60 * 60 * 1000;
                long max_time_without_check = 2 * 24 * t;
                // Check max speed when the last check is more than 2 days back
                long now = System.currentTimeMillis();

                appPrefs.ensurePreferences();
                // A missing value reads as 0, so the first check always fires.
                if ((now - appPrefs.preferences.getLong("pref_challenge_last_check_max_speed", 0L)) > max_time_without_check) {
                    // The stamp is written as two days minus three minutes ago, so a broadcast
                    // more than three minutes later passes this test again unless the value is
                    // rewritten elsewhere.
                    long lastCheck = System.currentTimeMillis() - max_time_without_check + 3 * 60 * 1000;
                    appPrefs.ensureEditor();
                    appPrefs.editor.putLong("pref_challenge_last_check_max_speed", lastCheck);
                    appPrefs.editor.commit();

                    Intent i = new Intent(context, CheckAskMaxSpeedService.class);
                    context.startService(i);
                }
            }


        }
    }
}
