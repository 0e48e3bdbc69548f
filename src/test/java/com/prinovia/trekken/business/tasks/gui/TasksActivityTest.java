package com.prinovia.trekken.business.tasks.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.badge.AppPreferences;
import app.notification.TaskNotifier;
import app.server.messages.AuthClient;
import app.server.messages.RegisterRequest;
import app.server.messages.TaskRequest;
import app.update.UploadTask;
import model.CustomerDao;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.prinovia.trekken.R;
import com.prinovia.trekken.business.tasks.gui.photo.GridActivity;
import com.prinovia.trekken.business.tasks.gui.photo.PhotoActivity;
import com.prinovia.trekken.business.tasks.gui.photo.SignatureActivity;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.network.business.service.UploadService;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.backend.Backend;

/** The driver's tasks come from the server, the driver checks in at the customer, adds a photo and a signature and sends the task. */
@RunWith(RobolectricTestRunner.class)
public class TasksActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        if (Backend.get() != null)
            Backend.get().stop();
    }

    /** Runs the UploadService the app started, its UploadTask in place. */
    private void upload() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if (started.getComponent().getClassName().equals(UploadService.class.getName()))
                Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View cell(android.widget.AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the task dialog where it shows these words, as the driver does. */
    private static void tap(String words) {
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        dialog.findViewsWithText(found, words, View.FIND_VIEWS_WITH_TEXT);
        int[] at = new int[2];
        found.get(0).getLocationInWindow(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + found.get(0).getWidth() / 2, at[1] + found.get(0).getHeight() / 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void driverChecksInAddsPhotoAndSignatureAndSendsTheTask() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        Backend backend = Backend.start(); // stubs/backend.json: task 7 "Delivery" at customer 3 for driver 12345678909
        JSONArray served = backend.admin.getJSONObject("companies").getJSONObject("TREKFLEET1").getJSONArray("tasks");
        served.put(new JSONObject(served.getJSONObject(0).toString()).put("id", 8).put("agenda_at", "2024-05-02T09:00:00.000-03:00"));
        assertEquals(200, new RegisterRequest(app, "trekfleet1", "5511912345678", "serial-1").register());
        assertEquals(200, new AuthClient(app, "12345678909", "abc1234").signIn());
        // The driver turns task photos on in the settings (business drawer item 3).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pref_authorized_last_sync_app", System.currentTimeMillis()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showFragment(3);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
        ListView rows = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemAtPosition(i) == settings.findPreference("pref_enable_photos"))
                rows.performItemClick(null, i, i);
        shadowOf(app).clearNextStartedActivities();
        // After sign-in the app asks for the driver's tasks.
        UploadTask.insertRecord(app, TaskRequest.class.toString(), "{}", 2);
        app.startService(new Intent(app, UploadService.class));
        upload();

        Activity tasks = Robolectric.buildActivity(TasksActivity.class).setup().get();
        ListView list = tasks.findViewById(R.id.challenge_list_tasks_todo);
        View row = cell(list, list.getCount() - 1);
        assertEquals("Delivery (Padaria Central)", ((TextView) row.findViewById(R.id.tasks_row_title)).getText().toString());
        row.findViewById(R.id.tasks_row).performClick();
        tap("Check-in");

        TasksPlaceActivity place = Robolectric.buildActivity(TasksPlaceActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Padaria Central", place.placeTitle.getText().toString());
        Location fix = new Location("fused");
        fix.setLatitude(-23.5501);
        fix.setLongitude(-46.6502);
        fix.setAccuracy(8);
        List<LocationListener> fused = LocationServices.FusedLocationApi.getListeners();
        fused.get(fused.size() - 1).onLocationChanged(fix); // the place screen's listener

        // The camera app answers with a photo; the signature pad saves a signature.
        place.findViewById(R.id.tasks_place_button_camera).performClick();
        Intent photos = shadowOf(place).getNextStartedActivity();
        assertEquals(GridActivity.class.getName(), photos.getComponent().getClassName());
        GridActivity grid = Robolectric.buildActivity(GridActivity.class, photos).setup().get();
        GridView cells = grid.findViewById(R.id.gridView);
        cells.performItemClick(cell(cells, 0), 0, 0);
        Intent camera = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        try (FileOutputStream out = new FileOutputStream(grid.photoFile)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(grid).receiveResult(camera, Activity.RESULT_OK, null);
        cells.performItemClick(cell(cells, 1), 1, 1);
        Intent sign = shadowOf(grid).getNextStartedActivityForResult().intent;
        SignatureActivity pad = Robolectric.buildActivity(SignatureActivity.class, sign).setup().get();
        pad.findViewById(R.id.save_button).performClick();
        shadowOf(grid).receiveResult(sign, shadowOf(pad).getResultCode(), null);
        assertEquals("3", grid.countText.getText().toString());
        cells.performItemClick(cell(cells, 2), 2, 2);
        assertEquals("Foto 1", ((TextView) Robolectric.buildActivity(PhotoActivity.class, shadowOf(grid).getNextStartedActivity()).setup().get()
                .findViewById(R.id.title)).getText().toString());

        ((EditText) place.findViewById(R.id.tasks_place_edit_observation)).setText("Left with the manager");
        place.findViewById(R.id.tasks_place_button_send).performClick();
        upload();

        JSONObject task = served.getJSONObject(0);
        assertEquals(2, task.getInt("status"));
        assertEquals("Left with the manager", task.getString("observation"));
        assertEquals(-23.5501, task.getDouble("lat_visit"), 1e-6);
        assertEquals(2, backend.stored("task_file").size());
        // Only the task the driver acted on was synced; the other keeps the server's visit fields.
        for (JSONObject sync : backend.stored("task_sync"))
            assertEquals(7, sync.getJSONObject("data").getLong("id"));
        assertTrue(served.getJSONObject(1).isNull("lat_visit"));
    }

    /** New and cancelled tasks in one sync: the new-tasks notification still opens the to-do list, not the blocked tab. */
    @Test
    public void newTasksNotificationKeepsItsOwnTabAfterTheCancelledOne() {
        TaskNotifier notifier = new TaskNotifier(app);
        notifier.notifyTasksPending();
        notifier.notifyTasksCancelled();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNull(shadowOf(shadowOf(manager).getNotification(1701).contentIntent).getSavedIntent().getStringExtra("tab_selection"));
    }

    private static String titles(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            out.append(((TextView) cell(list, i).findViewById(R.id.tasks_row_title)).getText()).append(';');
        return out.toString();
    }

    /** The task chosen for the "delivery on the way" SMS is pinned under the SMS header; a task done before is not. */
    @Test
    public void smsTaskIsPinnedAtTheTopOfTheToDoList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_cpf", "12345678909").commit();
        CustomerDao customers = new CustomerDao(app);
        customers.open();
        customers.insertCustomer(3, "Padaria Central", "Rua Augusta", "100", "", "", "SP", "Sao Paulo", -23.55, -46.65, "1133334444", "", "");
        for (long id = 7; id <= 8; id++)
            customers.insertTask(id, 3, "12345678909", id == 7 ? 0 : 2, "", "", 0, 0, "", "", "", "Delivery " + id, false, true, true);
        customers.close();
        AppPreferences prefs = new AppPreferences(app);
        prefs.setTaskOpen(8, 3); // task 8 was checked in and sent
        prefs.setTaskOpen(0, 0);

        ActivityController<TasksActivity> tasks = Robolectric.buildActivity(TasksActivity.class).setup();
        ListView list = tasks.get().findViewById(R.id.challenge_list_tasks_todo);
        assertEquals("Delivery 7 (Padaria Central);", titles(list));
        cell(list, 0).findViewById(R.id.tasks_row).performClick();
        tap("Avisar por SMS");
        assertEquals(TasksActivity.class.getName(), shadowOf(tasks.get()).getNextStartedActivity().getComponent().getClassName());
        tasks.pause().resume();
        assertEquals("SMS;Delivery 7 (Padaria Central);Delivery 7 (Padaria Central);", titles(list));
        assertEquals("Padaria Central", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1705).extras.getString("android.title"));
    }
}
