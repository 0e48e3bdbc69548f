/*
 * Starts UploadService whenever it receives a broadcast, provided a register code is stored and
 * some network is connected or connecting. Any network type qualifies. From API 26 on, a
 * foreground start is used.
 */
package com.prinovia.trekken.network.business.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.badge.AppPreferences;

public class PowerBroadcastReceiver extends BroadcastReceiver
{
    public PowerBroadcastReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppPreferences appPreferences = new AppPreferences(context);
        // Unregistered devices have nothing to upload here, so the broadcast is ignored.
        if(appPreferences.getRegisterCode().equals(""))
            return;

        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();

        // A connecting state is enough, so the upload can start before the link is fully up.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if(isConnected)
        {
            Intent uploadIntent = new Intent(context, UploadService.class);
            if(Build.VERSION.SDK_INT < 26)
            {
                // Starting through the application context keeps the start independent of the
                // receiver's short-lived context.
                context.getApplicationContext().startService(uploadIntent);
            }
            else
            {
                context.getApplicationContext().startForegroundService(uploadIntent);
            }
        }
    }
}
