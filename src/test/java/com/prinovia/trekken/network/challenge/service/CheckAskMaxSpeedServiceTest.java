package com.prinovia.trekken.network.challenge.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.challenge.network.ChallengeAuthClient;
import app.incident.EventType;
import app.incident.IncidentNotifier;
import app.location.activity.store2.SpeedDao;
import app.notification.IncidentVoiceAlert;

import com.prinovia.trekken.gui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.backend.Backend;

/** J23: the limit a driver reports on a speeding popup goes to the server and comes back into the local speed-limit DB. */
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
        // A city speeding at 100 km/h, as the trip records it, shown with its error link; the driver says the limit is 60.
        long incident = new IncidentVoiceAlert(app).saveIncident(app, "speed_city", System.currentTimeMillis(), -23.5, -46.6,
                27.8f, 5f, 0, 0, 0, "0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        IncidentNotifier popup = new IncidentNotifier(app, activity);
        popup.showIncident(EventType.SPEED_CITY, 1, 27.8f, incident, true);
        popup.errorText.performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choices).clickOnItem(2);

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
        SpeedDao speeds = new SpeedDao(app);
        speeds.openReadable();
        Cursor rows = speeds.queryAll();
        rows.moveToFirst();
        assertEquals(1, rows.getCount());
        assertEquals(60, rows.getInt(rows.getColumnIndexOrThrow("speed")));
        speeds.close();
    }
}
