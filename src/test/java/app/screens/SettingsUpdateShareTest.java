package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.network.business.service.UpdateAppService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import app.badge.SnoozeUtils;
import app.score.StatsPreferences;
import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SettingsUpdateShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private org.robolectric.android.controller.ActivityController<MainActivity> screen;

    private MainActivity start(Intent intent, String... strings) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SharedPreferences.Editor editor = prefs.edit().putBoolean("pref_first_time", false);
        for (int i = 0; i < strings.length; i += 2)
            editor.putString(strings[i], strings[i + 1]);
        editor.commit();
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private static PreferenceFragment open(MainActivity main, int item) {
        main.showFragment(item);
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static void pick(PreferenceFragment settings, String key, String value) {
        ((ListPreference) settings.findPreference(key)).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsRowsStoreWhatTheAppReads() {
        PreferenceFragment settings = open(start(new Intent(app, MainActivity.class), "pref_challenge_token", "token"), 9);
        // A fresh install shows the boxes as their readers default them: ticked.
        for (String box : new String[]{"pref_check_max_speed", "pref_challenge_championship_enabled"})
            assertTrue(box, ((CheckBoxPreference) settings.findPreference(box)).isChecked());
        pick(settings, "pref_key_location_provider_set", "2");
        assertEquals(2, new StatsPreferences(app).getLocationProviderSetting());
        pick(settings, "pref_snooze", "3600000");
        assertTrue(SnoozeUtils.isSnoozed(app));
        assertEquals("", prefs.getString("pref_snooze", null));
        pick(settings, "pref_snooze", "0");
        assertFalse(prefs.getBoolean("pref_auto_start", true));
        assertEquals("http://www.appsite.example/web/privacidade/", settings.findPreference("pref_show_policies").getIntent().getDataString());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) settings.findPreference("pref_send_email").getIntent()
                .getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        screen.pause().stop().destroy(); // the user leaves the screen
        prefs.edit().putLong("pref_authorized_last_sync_app", System.currentTimeMillis()).putBoolean("pref_local_settings_enabled", true).commit();
        settings = open(start(new Intent(app, MainActivity.class), "pref_register_code", "1234", "pref_key_cpf", "12345678909"), 3);
        pick(settings, "pref_sync", "wifi");
        assertTrue(prefs.getBoolean("pref_network_wifi", false));
        pick(settings, "pref_key_location_provider_set", "0");
        assertEquals(0, new StatsPreferences(app).getLocationProviderSetting());
    }

    @Test
    public void newerVersionLeadsToTheStoreAndTheUpdateInstallsOnlyAnApkSignedLikeTheApp() throws Exception {
        prefs.edit().putLong("pref_authorized_last_sync_app", System.currentTimeMillis()).putBoolean("pref_local_settings_enabled", true).commit();
        Intent push = new Intent(app, MainActivity.class).putExtra("update_app", "true");
        MainActivity main = start(push, "pref_register_code", "1234", "pref_key_cpf", "12345678909", "pref_app_version", "9.9");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_update_app), shadowOf(prompt).getMessage());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String store = "market://details?id=" + app.getPackageName();
        assertEquals(store, shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(store, open(main, 3).findPreference("pref_app_version").getIntent().getDataString());

        File served = File.createTempFile("app", ".apk");
        Files.write(served.toPath(), new byte[]{'P', 'K', 3, 4});
        Backend.start(new JSONObject().put("apk", served.getPath()));
        try {
            String apk = Environment.getExternalStorageDirectory() + "/trekken/trekken.apk";
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("0a0b")};
            for (String signer : new String[]{"0a0b", "0c0d"}) {
                PackageInfo archive = new PackageInfo();
                archive.signatures = new Signature[]{new Signature(signer)};
                shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, archive);
                shadowOf(app).clearNextStartedActivities();
                Robolectric.buildService(UpdateAppService.class).create().startCommand(0, 1);
                Intent install = null;
                for (int i = 0; i < 100 && install == null; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                    install = shadowOf(app).getNextStartedActivity();
                    android.app.Notification shown = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(2021);
                    if (shown != null && shadowOf(shown).getContentText().equals(app.getString(R.string.message_update_notification_download_failed)))
                        break;
                }
                if (signer.equals("0a0b")) {
                    assertEquals("application/vnd.android.package-archive", install.getType());
                    assertEquals(apk, install.getData().getPath());
                } else {
                    assertNull(install);
                    assertFalse(new File(apk).exists());
                }
            }
        } finally {
            Backend.get().stop();
        }
    }

    @Test
    public void shareItemSendsTheInviteAndFeedbackButtonsOpenTheirPages() {
        MainActivity main = start(new Intent(app, MainActivity.class), "pref_challenge_token", "token");
        shadowOf(main).clearNextStartedActivities();
        main.showFragment(10);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.message_challenge_invite_friends) + "\n" + main.getString(R.string.url_install_trekken_app),
                send.getStringExtra(Intent.EXTRA_TEXT));
        main.showFragment(11);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.feedback_fragment_button1).performClick();
        assertEquals(main.getString(R.string.url_feedback), shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.feedback_fragment_button2).performClick();
        assertEquals(main.getString(R.string.url_feedback2), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
