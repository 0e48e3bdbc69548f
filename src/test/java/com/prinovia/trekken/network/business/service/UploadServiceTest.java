package com.prinovia.trekken.network.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.challenge.network.ChallengeAuthClient;
import app.db.upload.UploadDatabase;
import app.notification.IncidentVoiceAlert;
import app.notification.TripNotifier;
import app.server.messages.AuthClient;
import app.server.messages.RegisterRequest;
import app.server.messages.TaskTag;
import app.server.request.ProfileRequest;
import app.update.UploadTask;

import com.prinovia.trekken.location.service.GPSBroadcastReceiver;
import com.prinovia.trekken.network.challenge.service.UploadChallengeService;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.backend.Backend;

/** What the app queues is uploaded when the power or network broadcast fires, and the stand-in backend holds it. */
@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    /** Runs the UploadService the broadcast started (its UploadTask in place) and returns the rows left queued. */
    private int fire(String action) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UploadService.running);
        UploadDatabase db = new UploadDatabase(app);
        db.openReadable();
        int left = db.getAllTasks().getCount();
        db.close();
        return left;
    }

    @Test
    public void queuedRecordsReachTheBackendWhenTheNetworkOrPowerComes() throws Exception {
        // The phone charges, so the battery-saving filter lets every record through.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Backend backend = Backend.start();
        JSONObject company = backend.fleet.addCompany("TREKFLEET1", "Acme", Map.of("12345678909", "Ana"), "ABC1234");
        company.getJSONArray("tasks").put(new JSONObject("{id:7,customer_id:3,driver_id:'12345678909',agenda_at:'2024-05-02T14:00:00.000-03:00',"
                + "visited_at:null,lat_visit:null,lon_visit:null,description:'Deliver',observation:'',status:0,upload_ack:false,"
                + "validate_position:false,sms_alert:false,work_todo:'Delivery'}"));
        assertEquals(200, new RegisterRequest(app, "trekfleet1", "5511912345678", "serial-1").register());
        assertEquals(200, new AuthClient(app, "12345678909", "abc1234").signIn());

        // What the app queues: a position, a GPS-off report, an acceleration and a brake incident, and (at connect) a task request.
        new TripNotifier(app).saveTripEvent(-23.5, -46.6, 760, 5f, 12f, 90f, System.currentTimeMillis(), false, 1L, true,
                "gps", 0, 0f, 0f, 0f, false, false, 30);
        new GPSBroadcastReceiver().saveGpsReport(app, "gps-disabled", "GPS off");
        new IncidentVoiceAlert(app).recordIncident(app, 1023, System.currentTimeMillis(), new double[]{0, 0}, "", -23.5, -46.6,
                50f, 60f, 1f, 1f, 1, 1, 1, 0.5, 1, 0, "");
        new IncidentVoiceAlert(app).recordIncident(app, 1035, System.currentTimeMillis(), new double[]{0, 0}, "", -23.5, -46.6,
                50f, 60f, 1f, 1f, 1, 1, 1, 0.5, 1, 0, "");
        assertEquals(0, fire(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(1, backend.stored("position").size());
        assertEquals("gps-disabled", backend.stored("report").get(0).getJSONObject("data").getString("name"));
        assertEquals("acceleration", backend.stored("incident").get(0).getJSONObject("data").getString("type"));
        assertEquals("brake", backend.stored("incident").get(1).getJSONObject("data").getString("type"));
        assertEquals("[7]", backend.stored("ack").get(0).getJSONArray("tasks").toString());

        // A challenge request queued by the app goes out through the challenge uploader.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_phone_number", "5511912345678").commit();
        assertEquals(200, new ChallengeAuthClient(app).requestCode());
        assertEquals(200, new ChallengeAuthClient(app).register());
        UploadTask.insertTask(app, ProfileRequest.class.toString(), new ProfileRequest(app).getBody(), 3 * 3600000, 1, true);
        Robolectric.buildIntentService(UploadChallengeService.class, new Intent()).create().handleIntent();
        assertEquals(1, backend.stored("update_driving_data").size());

        // The server refuses the ack of a task it never gave: that record stays, and so does the one after it.
        UploadTask.insertRecord(app, TaskTag.class.toString(), new JSONObject().put("tasks", new JSONArray("[99]")).toString(), 3);
        new TripNotifier(app).saveTripEvent(-23.6, -46.7, 760, 5f, 0f, 90f, System.currentTimeMillis(), false, 1L, true,
                "gps", 0, 0f, 0f, 0f, false, false, 30);
        assertEquals(2, fire(Intent.ACTION_POWER_CONNECTED));
        assertEquals(1, backend.stored("ack").size());
        assertEquals(1, backend.stored("position").size());
    }
}
