/*
 * Receives fused-provider location broadcasts and passes each location they carry to
 * LocationBroadcaster under the "FUSED_LOCATION" tag. Intents without a LocationResult are
 * ignored.
 */
package com.prinovia.trekken.location.providers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.location.provider.LocationBroadcaster;

import com.google.android.gms.location.LocationResult;

import java.util.Iterator;
import java.util.List;

public class FusedLocationReceiver extends BroadcastReceiver
{
    public FusedLocationReceiver()
    {

    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(com.google.android.gms.location.LocationResult.hasResult(intent))
        {
            LocationResult result = LocationResult.extractResult(intent);
            // A batched result can hold several fixes, and each one is sent on separately in list
            // order, so listeners get one broadcast per location.
            List<Location> locations = result.getLocations();
            Iterator<Location> iterator = locations.iterator();
            while (iterator.hasNext())
            {
                Location location = iterator.next();
                LocationBroadcaster.broadcastLocation(context, "FUSED_LOCATION", location);
            }
        }
    }
}
