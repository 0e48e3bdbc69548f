/*
 * Asks the platform LocationManager for GPS-provider updates at a 500 ms minimum interval and zero
 * minimum distance, delivered by broadcast to GPSReceiver. Request code 0 with FLAG_UPDATE_CURRENT
 * reuses one PendingIntent, so a repeated call replaces the earlier request instead of adding a
 * second.
 */
package app.location.provider;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.prinovia.trekken.location.providers.GPSReceiver;

public class GpsLocationManager {


    public Context context;
    public PendingIntent pendingIntent;

    public GpsLocationManager(Context context) {
        this.context = context;
    }

    public void requestGpsUpdates() {
        Intent intent = new Intent(context, GPSReceiver.class);

        pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 500, 0, pendingIntent);
    }
}
