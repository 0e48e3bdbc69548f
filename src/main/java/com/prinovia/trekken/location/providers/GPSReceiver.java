/*
 * Passes the Location found under the "location" extra to LocationBroadcaster under the "GPS" tag,
 * and drops intents that lack that extra.
 */
package com.prinovia.trekken.location.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.location.provider.LocationBroadcaster;

public class GPSReceiver extends BroadcastReceiver
{
    public GPSReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean hasResult = intent.hasExtra("location");

        if (hasResult)
        {
            // The extra is read as a plain Object and cast, so it must hold a Location or the cast
            // throws.
            Location location = (Location)intent.getExtras().get("location");
            LocationBroadcaster.broadcastLocation(context, "GPS", location);
        }
    }
}
