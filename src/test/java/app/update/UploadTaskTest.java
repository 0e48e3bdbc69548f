package app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import app.db.upload.UploadDatabase;
import app.notification.TripNotifier;
import app.server.messages.RegisterRequest;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.backend.Backend;

/** The fleet queue's rules: the battery-saving filter, and records marked save:false dropped when refused. */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private int pending(UploadDatabase db) throws Exception {
        return UploadTask.queryPending(app, db).getCount();
    }

    @Test
    public void onBatteryWithoutWifiOrChargerOnlyPriorityTwoAndAboveIsSent() throws Exception {
        UploadDatabase db = new UploadDatabase(app);
        db.openWritable();
        db.insertTaskWithPriority("low", 1, "{}", 1);
        db.insertTaskWithPriority("high", 2, "{}", 2);
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("pref_register_code", "TREKFLEET1").commit();

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        assertEquals(1, pending(db));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(2, pending(db));
        db.close();
    }

    @Test
    public void aRefusedRecordMarkedSaveFalseIsDroppedAndOneToKeepStays() throws Exception {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Backend backend = Backend.start();
        try {
            backend.fleet.addCompany("TREKFLEET1", "Acme", Map.of("12345678909", "Ana"), "ABC1234");
            assertEquals(200, new RegisterRequest(app, "TREKFLEET1", "5511912345678", "serial-1").register());
            // No driver signed in: the backend refuses positions (403). A non-enqueued point is sent with save:false.
            new TripNotifier(app).saveTripEvent(-23.5, -46.6, 760, 5f, 12f, 90f, System.currentTimeMillis(), false, 1L, false,
                    "gps", 0, 0f, 0f, 0f, false, false, 30);
            assertEquals(403, UploadTask.uploadPending(app));
            assertTrue(UploadTask.isQueueEmpty(app));

            new TripNotifier(app).saveTripEvent(-23.5, -46.6, 760, 5f, 12f, 90f, System.currentTimeMillis(), false, 1L, true,
                    "gps", 0, 0f, 0f, 0f, false, false, 30);
            assertEquals(403, UploadTask.uploadPending(app));
            assertFalse(UploadTask.isQueueEmpty(app));
            assertEquals(0, backend.stored("position").size());
        } finally {
            backend.stop();
        }
    }
}
