package com.prinovia.trekken.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.badge.AppPreferences;
import app.db.upload.UploadDatabase;
import app.server.messages.AdminDataSyncer;
import app.server.messages.AuthClient;
import app.server.messages.RegisterRequest;
import app.server.messages.TaskRequest;

import com.google.firebase.iid.FirebaseInstanceId;
import com.prinovia.trekken.R;
import com.prinovia.trekken.administration.DeviceAdminBroadcastReceiver;
import com.prinovia.trekken.administration.RemoveAppActivity;
import com.prinovia.trekken.gui.help.FleetHelpActivity;
import com.prinovia.trekken.gui.help.LoginHelpActivity;
import com.prinovia.trekken.location.service.LocationService;
import com.prinovia.trekken.network.business.service.CloseSessionService;
import com.prinovia.trekken.network.business.service.GCMRegisterService;
import com.prinovia.trekken.network.business.service.UpdateDataService;
import com.prinovia.trekken.network.business.service.UploadService;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.backend.Backend;

/** A fleet phone is registered, its driver logs in and off, and the company's data and policy reach it. */
@RunWith(RobolectricTestRunner.class)
public class FleetSetupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_first_time", false).commit();
        // A phone always has the sticky battery state; this one charges.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        // and usage access not granted yet.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The phone has the Barcode Scanner app that the camera buttons start.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName();
    }

    /** The next start of this service among those the app asked for. */
    private Intent started(Class<?> service) {
        Intent intent;
        while (!(intent = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(service.getName()))
            ;
        return intent;
    }

    private static String answer(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** The screen asks for device admin; the system screen is asked for the app's receiver and the user grants it there. */
    private static void grantDeviceAdmin(Activity activity, ActivityController<?> controller) {
        assertEquals(activity.getString(R.string.device_admin_description), answer(AlertDialog.BUTTON_POSITIVE));
        Intent admin;
        while (!DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals((admin = shadowOf(activity).getNextStartedActivity()).getAction()))
            ;
        ComponentName receiver = admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(DeviceAdminBroadcastReceiver.class.getName(), receiver.getClassName());
        shadowOf(activity.getSystemService(DevicePolicyManager.class)).setActiveAdmin(receiver);
        controller.pause().resume();
    }

    @Test
    public void phoneRegistersWithTheCompanyCodeTheScannerReads() {
        FleetHelpActivity help = Robolectric.buildActivity(FleetHelpActivity.class).setup().get();
        help.findViewById(R.id.help_install).performClick();
        ActivityController<InstallActivity> controller = Robolectric.buildActivity(InstallActivity.class,
                shadowOf(help).getNextStartedActivity()).setup();
        InstallActivity install = controller.get();
        assertEquals(".gui.GcmRegisterActivity", next(install));
        grantDeviceAdmin(install, controller);
        assertEquals(app.getString(R.string.message_permission_request_usage_access), answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next(install));

        install.phoneEdit.setText("11912345678");
        install.findViewById(R.id.install_bt_camera).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(install).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(install).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "trekfleet1"));
        install.findViewById(R.id.install_bt_send).performClick();

        // The name is shown cut to 15 characters.
        assertEquals(app.getString(R.string.message_success_install) + ":Acme Transporte", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(".gui.MainActivity", next(install));
        assertTrue(install.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("TREKFLEET1", prefs.getString("pref_register_code", ""));
        assertEquals(prefs.getString("pref_phone_serial", "?"), backend.fleet.device(prefs.getString("pref_authenticity_token", "")).optString("serial"));
    }

    /** A phone registered to the company, as registration leaves it. */
    private void register() throws Exception {
        assertEquals(200, new RegisterRequest(app, "trekfleet1", "11912345678", new AppPreferences(app).getPhoneSerial()).register());
    }

    @Test
    public void driverLogsInWithCpfAndTheScannedPlate() throws Exception {
        register();
        // A phone that holds no session token gets one before the sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_authenticity_token", "").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (!next(main).equals(".gui.help.LoginHelpActivity"))
            ;
        LoginHelpActivity help = Robolectric.buildActivity(LoginHelpActivity.class).setup().get();
        help.findViewById(R.id.help_intro_button_continue2).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(help).getNextStartedActivity()).setup().get();

        login.driverIdInput.setText("12345678909");
        login.findViewById(R.id.login_bt_camera_car_plate).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "abc1234"));
        login.findViewById(R.id.login_bt_send).performClick();

        assertEquals(app.getString(R.string.message_success_login), answer(AlertDialog.BUTTON_POSITIVE));
        assertTrue(login.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        JSONObject device = backend.fleet.device(prefs.getString("pref_authenticity_token", ""));
        assertEquals("12345678909 ABC1234 " + device.getString("login_key"), prefs.getString("pref_key_cpf", "") + " "
                + prefs.getString("pref_key_car_license", "") + " " + prefs.getString("pref_login_key", ""));
        assertEquals("Ana Souza", prefs.getString("pref_key_name", ""));
        assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        UploadDatabase db = new UploadDatabase(app);
        db.openReadable();
        Cursor queued = db.getAllTasks();
        queued.moveToFirst();
        assertEquals(TaskRequest.class.toString(), queued.getString(queued.getColumnIndex("type")));
        db.close();
    }

    /** A driver signed in on a registered phone, as the login leaves it, and MainActivity opened with these extras. */
    private MainActivity signedIn(String... extras) throws Exception {
        register();
        assertEquals(200, new AuthClient(app, "12345678909", "abc1234").signIn());
        Intent intent = new Intent(app, MainActivity.class);
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Plays the system: MainActivity binds and starts CloseSessionService; the service's outcome is the dialog shown. */
    private String closeSession(Callable<?> request) throws Exception {
        CloseSessionService service = Robolectric.buildService(CloseSessionService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloseSessionService.class), service.binder);
        request.call();
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(started(CloseSessionService.class), 0, 1);
        return answer(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void driverLogsOffFromTheDrawerOrWhenThePushAsks() throws Exception {
        MainActivity main = signedIn();
        String loginKey = PreferenceManager.getDefaultSharedPreferences(app).getString("pref_login_key", "");
        assertEquals(app.getString(R.string.message_success_logoff), closeSession(() -> {
            main.showFragment(4);
            return answer(AlertDialog.BUTTON_POSITIVE);
        }));
        assertEquals(loginKey, backend.stored("summary").get(0).getString("login_key"));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_cpf", "?"));
        assertTrue(main.isFinishing());

        assertEquals(app.getString(R.string.message_success_logoff), closeSession(() -> signedIn("remote_logout", "true")));
        assertEquals(2, backend.stored("summary").size());
    }

    @Test
    public void companyDataIsSyncedWhenAWeekOldAndDailyByTheService() throws Exception {
        JSONObject company = backend.admin.getJSONObject("companies").getJSONObject("TREKFLEET1");
        company.put("remove_app_set", new JSONArray("['com.example.game']"));
        MainActivity main = signedIn();
        while (!next(main).equals(".gui.UpdateDataActivity"))
            ;
        UpdateDataActivity update = Robolectric.buildActivity(UpdateDataActivity.class).setup().get();
        assertEquals(app.getString(R.string.message_administration_update_data_updated), answer(AlertDialog.BUTTON_POSITIVE));
        assertTrue(update.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("[com.example.game]", prefs.getStringSet("pref_authorized_remove_app_set", null).toString());
        // The screen also refreshes the push token.
        Robolectric.buildService(GCMRegisterService.class, started(GCMRegisterService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("pref_gcm_key", ""));

        company.put("remove_app_set", new JSONArray());
        Robolectric.buildService(UpdateDataService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", prefs.getStringSet("pref_authorized_remove_app_set", null).toString());

        // A phone whose clock is an hour off the server's is warned after the sync.
        backend.fleet.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(1));
        Robolectric.buildActivity(UpdateDataActivity.class).setup();
        assertEquals(app.getString(R.string.message_incorrect_local_time), answer(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void fleetPhoneNeedsDeviceAdminAndUsageAccessAndHasTheListedAppsRemoved() throws Exception {
        backend.admin.getJSONObject("companies").getJSONObject("TREKFLEET1").put("remove_app_set", new JSONArray("['com.example.game']"));
        // Declining device admin closes the app.
        MainActivity main = signedIn();
        assertEquals(app.getString(R.string.device_admin_description), answer(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(main.isFinishing());

        assertEquals(200, new AdminDataSyncer(app).syncAdminData());
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        shadowOf(app.getPackageManager()).installPackage(game);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        grantDeviceAdmin(main, controller);
        assertEquals(app.getString(R.string.message_permission_request_usage_access), answer(AlertDialog.BUTTON_POSITIVE));
        List<String> screens = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; )
            screens.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName());
        assertTrue(screens.toString(), screens.contains(".administration.RemoveAppActivity") && screens.contains(Settings.ACTION_USAGE_ACCESS_SETTINGS));

        ActivityController<RemoveAppActivity> removing = Robolectric.buildActivity(RemoveAppActivity.class).setup();
        RemoveAppActivity remove = removing.get();
        remove.getListView().performItemClick(null, 0, 0);
        Intent delete = shadowOf(remove).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:com.example.game", delete.getAction() + " " + delete.getDataString());
        shadowOf(app.getPackageManager()).deletePackage("com.example.game");
        removing.pause().resume();
        assertTrue(remove.isFinishing());

        // The user turns device admin off in the system settings: the fleet hears of it with the next upload.
        ComponentName admin = new ComponentName(app, DeviceAdminBroadcastReceiver.class);
        app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(admin);
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(UploadService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> incidents = backend.stored("incident");
        assertEquals("disabled-admin", incidents.get(incidents.size() - 1).getJSONObject("data").getString("type"));
    }

    @Test
    public void trackingRunsOnlyOnTheCompanysWorkingDaysAndHours() throws Exception {
        JSONObject company = backend.admin.getJSONObject("companies").getJSONObject("TREKFLEET1");
        company.put("settings", new JSONObject("{working_hours_start:'00:00',working_hours_end:'23:59',working_days:''}"));
        signedIn();
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertEquals("Out of working hours", ShadowToast.getTextOfLatestToast());

        // Every day is a working day.
        company.getJSONObject("settings").remove("working_days");
        assertEquals(200, new AuthClient(app, "12345678909", "abc1234").signIn());
        ShadowToast.reset();
        ServiceController<LocationService> tracking = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        assertTrue(LocationService.isActive);
        tracking.destroy();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
