package com.prinovia.trekken.incidents.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import app.db.upload.UploadDatabase;
import app.server.request.IncidentUpdateRequest;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.location.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Speeding on the road is spoken, shown on the open screen and queued; the sensor watch starts with the trip. */
@RunWith(RobolectricTestRunner.class)
public class IncidentsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void speedingIsSpokenShownAndQueuedWhileTheSensorsAreWatched() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_first_time", false)
                .putString("pref_challenge_token", "token").commit();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.buildActivity(MainActivity.class).setup();

        ServiceController<LocationService> tracking = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // The speech engine took pt-BR (on the JVM, Locale can't resolve the 3-letter "BRA" that Android takes).
        tracking.get().incidentAlert.ttsReady = true;
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        for (int second = 0; second < 120; second++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            float speed = Math.min(35f, 15f + 9f * second);  // up to 126 km/h on the road
            fix.setLatitude(-23.5 + second * 35.0 / 111000);
            fix.setLongitude(-46.6);
            fix.setSpeed(speed);
            fix.setBearing(0);
            fix.setAccuracy(5);
            fix.setTime(now + second * 1000L);
            fix.setElapsedRealtimeNanos(fix.getTime() * 1000000L);
            shadowOf(gps).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The trip started the sensor watch, which listens to the accelerometer.
        Intent watch = shadowOf(app).getNextStartedService();
        while (!watch.getComponent().getClassName().equals(IncidentsService.class.getName()))
            watch = shadowOf(app).getNextStartedService();
        IncidentsService service = Robolectric.buildService(IncidentsService.class, watch).create().startCommand(0, 1).get();
        assertTrue(shadowOf(sensors).hasListener(service, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));

        // The alert is spoken, the open screen shows it, and it waits to be uploaded.
        assertTrue(shadowOf(tracking.get().incidentAlert.tts).getLastSpokenText().length() > 0);
        TextView type = ShadowToast.getLatestToast().getView().findViewById(R.id.text_incident_type);
        assertEquals(app.getString(R.string.message_incidents_speed_limit_road), type.getText().toString());
        UploadDatabase queue = new UploadDatabase(app);
        queue.openReadable();
        assertTrue(queue.hasTasks(IncidentUpdateRequest.class.toString()));
        queue.close();
        tracking.destroy();
    }
}
