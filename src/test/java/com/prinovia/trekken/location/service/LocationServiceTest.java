package com.prinovia.trekken.location.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.badge.AppPreferences;
import app.score.StatsPreferences;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Play services reports driving, the trip is recorded from the fixes it sends, and ends, once the car stands still, with a summary. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A GPS fix heading north, as the phone's GPS gives it; shared with the tests that drive a trip. */
    public static Location fix(long time, double lat, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(-46.6);
        location.setSpeed(speed);
        location.setBearing(0);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        return location;
    }

    @Test
    public void drivingDetectedStartsTrackingAndTheFixesMakeTheTrip() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_first_time", false)
                .putString("pref_challenge_token", "token").commit();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Play services: the user is in a vehicle.
        List<PendingIntent> recognition = ActivityRecognition.ActivityRecognitionApi.getPendingIntents();
        recognition.get(recognition.size() - 1).send(app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
                new ActivityRecognitionResult(List.of(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90)))));
        Intent recognized = shadowOf(app).getNextStartedService();
        assertEquals(ActiveRecognitionService.class.getName(), recognized.getComponent().getClassName());
        Robolectric.buildIntentService(ActiveRecognitionService.class, recognized).create().handleIntent();
        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), tracking.getComponent().getClassName());

        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, tracking).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationService.isActive);

        // The GPS: a minute of fixes at 60 km/h heading north.
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        for (int second = 0; second < 60; second++) {
            shadowOf(gps).simulateLocation(fix(now + second * 1000L, -23.5 + second * 16.7 / 111000, 16.7f));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(LocationService.odometer), LocationService.odometer > 900);
        assertEquals(16.7f, LocationService.maxSpeed, 0.1f);

        // Then the car stands still: the service ends the trip by itself once it has stood long enough.
        for (int second = 60; second <= 480; second += 10) {
            shadowOf(gps).simulateLocation(fix(now + second * 1000L, -23.5 + 59 * 16.7 / 111000, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(false, LocationService.isActive);
        // The trip ends with its summary, and the free driver is credited treks for it.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification summary = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.message_location_notification_summary_text), summary.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(summary.extras.getString(Notification.EXTRA_TEXT).startsWith(app.getString(R.string.message_location_notification_summary_line_score)));
        assertTrue(new AppPreferences(app).getChallengeBalanceTreks() > 0);
    }

    @Test
    public void aMemoryWarningDuringTheTripKeepsItOnOnePath() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        StatsPreferences stats = new StatsPreferences(app);
        int path = stats.getPath();
        service.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        service.get().onLowMemory();
        assertEquals(path, stats.getPath());
        service.destroy();
    }
}
