package com.prinovia.trekken.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.prinovia.trekken.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start(String... prefs) {
        // A user who granted everything: the phone holds every permission the manifest asks for.
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        editor.putBoolean("pref_first_time", false);
        for (int i = 0; i < prefs.length; i += 2)
            editor.putString(prefs[i], prefs[i + 1]);
        editor.commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> started(Activity activity) {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName());
        return names;
    }

    // The "Permissão" prompt a free driver gets, or the system request a fleet phone gets.
    private static boolean askedForPermissions(Activity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.voucher_dialog_title);
            if (title != null && title.getText().toString().equals(activity.getString(R.string.dialog_permission_title)))
                return true;
        }
        return shadowOf(activity).getLastRequestedPermission() != null;
    }

    private static Fragment shown(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.frame_container);
    }

    @Test
    public void newUserGetsSignUpWithTheTermsOnTop() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> names = started(activity);
        assertTrue(names.toString(), names.contains(".challenge.gui.RegisterChallengeActivity")
                && names.contains(".gui.help.StartHelpActivity"));
    }

    // Clicks each drawer item and checks the fragment shown or the first screen started; null skips one.
    private static void walk(MainActivity activity, String... expected) {
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        assertEquals(expected.length, drawer.getAdapter().getCount());
        started(activity);
        for (int position = 0; position < expected.length; position++) {
            if (expected[position] == null)
                continue;
            drawer.performItemClick(null, position, position);
            String screen = shown(activity).getClass().getSimpleName();
            List<String> names = started(activity);
            if (!expected[position].endsWith("Fragment"))
                screen = names.get(0);
            assertEquals(expected[position], screen);
        }
    }

    @Test
    public void freeDriverGetsProfileAndTwelveItemDrawerWhoseItemsOpenTheirScreens() {
        MainActivity activity = start("pref_challenge_token", "token");
        assertEquals("ProfileFragment", shown(activity).getClass().getSimpleName());
        assertFalse(askedForPermissions(activity));
        walk(activity, "ProfileFragment", "DashboardFragment", ".gui.MapViewActivity", "GameLevelFragment",
                ".gui.help.GameLevelHelpActivity", "ChallengeFragment", "ClubMissionFragment", null, null,
                "SettingsFragment", Intent.ACTION_CHOOSER, "FeedbackFragment");
        walk(start("pref_challenge_token", "token"), null, null, null, null, null, null, null,
                ".gui.help.FleetHelpActivity", null, null, null, null);
        walk(start("pref_challenge_token", "token"), null, null, null, null, null, null, null,
                null, ".gui.help.CipaHelpActivity", null, null, null);
    }

    @Test
    public void fleetPhoneWithoutDriverGetsLoginHelp() {
        MainActivity activity = start("pref_register_code", "1234");
        assertTrue(started(activity).contains(".gui.help.LoginHelpActivity"));
    }

    @Test
    public void fleetDriverGetsDashboardAndFiveItemDrawer() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("pref_authorized_last_sync_app", System.currentTimeMillis()).commit();
        MainActivity activity = start("pref_register_code", "1234", "pref_key_cpf", "12345678900");
        assertEquals("DashboardFragment", shown(activity).getClass().getSimpleName());
        assertFalse(askedForPermissions(activity));
        walk(activity, "DashboardFragment", ".gui.help.AdviceBusinessHelpActivity", ".business.tasks.gui.TasksActivity",
                "SettingsFragment", null);
        activity.showFragment(4);
        assertEquals(activity.getString(R.string.message_logoff), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
