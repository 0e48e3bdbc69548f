package com.prinovia.trekken.administration;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import app.notification.IncidentVoiceAlert;
import app.score.StatsPreferences;

import com.prinovia.trekken.location.service.LocationService;

/**
 * The app's device administrator component. InstallActivity, MainActivity and SettingsFragment
 * ask DevicePolicyManager whether it is active and request its activation. When the user turns
 * it off, it records the "disabled-admin" incident at the last known position, as
 * GPSBroadcastReceiver records "gps-off", so the fleet hears of it with the next upload.
 */
public class DeviceAdminBroadcastReceiver extends DeviceAdminReceiver {
    @Override
    public void onDisabled(Context context, Intent intent) {
        StatsPreferences stats = new StatsPreferences(context);
        double latitude = stats.getLatitude();
        double longitude = stats.getLongitude();

        if (latitude == 0.0 && longitude == 0.0) {
            latitude = LocationService.lastLatitude;
            longitude = LocationService.lastLongitude;
        }
        new IncidentVoiceAlert(context).recordIncident(context, 1049, System.currentTimeMillis(), null, "", latitude, longitude,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "disabled-admin");
    }
}
