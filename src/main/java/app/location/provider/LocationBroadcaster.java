/*
 * Repackages a Location as a LOCATION_CHANGED_INTENT_FILTER broadcast, carrying the provider name,
 * latitude, longitude and timestamp.
 */
package app.location.provider;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

public class LocationBroadcaster
{
    public static void broadcastLocation(Context context, String provider, Location location)
    {
        Intent intent = new Intent();

        intent.setAction("LOCATION_CHANGED_INTENT_FILTER");
        // setPackage keeps the broadcast inside this app. Receivers must read latitude and
        // longitude as double and the timestamp as long.
        intent.setPackage(context.getPackageName());
        intent.putExtra("KEY_PROVIDER", provider);
        intent.putExtra("KEY_LATITUDE", location.getLatitude());
        intent.putExtra("KEY_LONGITUDE", location.getLongitude());
        intent.putExtra("KEY_TIMESTAMP", location.getTime());

        // Bearing, speed and accuracy are floats set to -1 when the fix lacks them. Real values
        // are never negative, so receivers can test for a value below zero.
        if (location.hasBearing())
        {
            intent.putExtra("KEY_BEARING", location.getBearing());
        }
        else
        {
            intent.putExtra("KEY_BEARING", -1f);
        }

        if (location.hasSpeed())
        {
            intent.putExtra("KEY_SPEED", location.getSpeed());
        }
        else
        {
            intent.putExtra("KEY_SPEED", -1f);
        }

        if (location.hasAccuracy())
        {
            intent.putExtra("KEY_ACCURACY", location.getAccuracy());
        }
        else
        {
            intent.putExtra("KEY_ACCURACY", -1f);
        }

        context.sendBroadcast(intent);
    }
}
