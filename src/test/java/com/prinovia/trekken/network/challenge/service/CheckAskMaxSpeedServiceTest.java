package com.prinovia.trekken.network.challenge.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.challenge.network.ChallengeAuthClient;
import app.incident.EventType;
import app.incident.IncidentNotifier;
import app.location.activity.store2.SpeedDao;
import driving.events.storage.IncidentDatabase;

import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.location.service.LocationService;
import com.prinovia.trekken.location.service.LocationServiceTest;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.Backend;

/** The limit a driver reports on a city-speeding popup marks the disputed one waiting, goes to the server and comes back into the local speed-limit DB. */
@RunWith(RobolectricTestRunner.class)
public class CheckAskMaxSpeedServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    @Test
    public void reportedSpeedLimitComesBackIntoTheSpeedDb() throws Exception {
        Backend backend = Backend.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_phone_number", "5511912345678")
                .putBoolean("pref_first_time", false).commit();
        assertEquals(200, new ChallengeAuthClient(app).requestCode());
        assertEquals(200, new ChallengeAuthClient(app).register());
        // The speed-limit DB holds 40 km/h at this postcode, saved after four limits 150 m south; a trip passes
        // it at 100 km/h in the city.
        for (int k = 1; k <= 4; k++)
            SpeedDao.saveRecord(app, -23.50135, -46.6 + k * 0.0002, 60, 0, 0, 99);
        SpeedDao.saveRecord(app, -23.5, -46.6, 40, 0, 0, 1234);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        ServiceController<LocationService> trip = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        for (int second = 0; second < 3; second++) {
            shadowOf(gps).simulateLocation(LocationServiceTest.fix(now + second * 1000L, -23.5 + second * 27.8 / 111000, 27.8f));
            shadowOf(Looper.getMainLooper()).idle();
        }
        trip.destroy();
        IncidentDatabase incidents = new IncidentDatabase(app);
        incidents.openReadable();
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        Cursor saved = incidents.queryByDate(today);
        saved.moveToLast();
        assertEquals("speed_city", saved.getString(saved.getColumnIndexOrThrow("type")));
        // The speeding is shown with its error link; the driver says the limit is 60, and the disputed 40 waits.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IncidentNotifier popup = new IncidentNotifier(app, activity);
        popup.showIncident(EventType.SPEED_CITY, 1, 27.8f, saved.getLong(saved.getColumnIndexOrThrow("_id")), true);
        popup.errorText.performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choices).clickOnItem(2);
        SpeedDao speeds = new SpeedDao(app);
        speeds.openReadable();
        assertEquals("the disputed limit waits", 1, speeds.queryByPostcode(1234, 1).getCount());

        // The report goes up with the challenge uploads; the check that follows a connection brings the limit back.
        Robolectric.buildIntentService(UploadChallengeService.class, new Intent()).create().handleIntent();
        assertEquals(1, backend.stored("ask_maxspeed").size());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pref_challenge_last_check_max_speed", 0).commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent check;
        while (!(check = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(CheckAskMaxSpeedService.class.getName()))
            ;
        Robolectric.buildIntentService(CheckAskMaxSpeedService.class, check).create().handleIntent();
        speeds.openReadable();
        Cursor rows = speeds.queryAll();
        rows.moveToLast();
        assertEquals(6, rows.getCount());
        assertEquals(60, rows.getInt(rows.getColumnIndexOrThrow("speed")));
        speeds.close();
    }
}
