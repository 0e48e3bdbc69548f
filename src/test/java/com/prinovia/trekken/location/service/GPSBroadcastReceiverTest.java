package com.prinovia.trekken.location.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;

import app.server.messages.AuthClient;
import app.server.messages.RegisterRequest;

import com.prinovia.trekken.network.business.service.UploadService;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.backend.Backend;

/** A fleet driver switching location off is alerted, and the fleet gets the report and the incident. */
@RunWith(RobolectricTestRunner.class)
public class GPSBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        Backend.get().stop();
    }

    private void switchLocation(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locationOffAlertsTheDriverAndReachesTheFleet() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Backend backend = Backend.start();
        backend.fleet.addCompany("TREKFLEET1", "Acme", Map.of("12345678909", "Ana"), "ABC1234");
        assertEquals(200, new RegisterRequest(app, "trekfleet1", "5511912345678", "serial-1").register());
        assertEquals(200, new AuthClient(app, "12345678909", "abc1234").signIn());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        switchLocation(false);
        assertNotNull(shadowOf(notifications).getNotification(1701));
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gps-disabled", backend.stored("report").get(0).getJSONObject("data").getString("name"));
        assertEquals("gps-off", backend.stored("incident").get(0).getJSONObject("data").getString("type"));

        switchLocation(true);
        assertNull(shadowOf(notifications).getNotification(1701));
    }
}
