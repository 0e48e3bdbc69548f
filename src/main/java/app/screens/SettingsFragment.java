/*
 * Settings screen built from R.xml.preferences. Each entry's enabled state depends on whether
 * LocationService is running and on the registration data in AppPreferences, and edits are turned
 * into AppPreferences writes or service flags. onCreate first disables most entries, then
 * re-enables a subset depending on the case: no register code, or a register code without a Cipa
 * token; when both are present, the disabled defaults stay. The change listener is registered in
 * onResume and removed in onPause, so onSharedPreferenceChanged reacts only while the screen is in
 * the foreground.
 */
package app.screens;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prinovia.trekken.R;
import com.prinovia.trekken.administration.DeviceAdminBroadcastReceiver;
import com.prinovia.trekken.all.App;
import com.prinovia.trekken.location.service.LocationService;

import app.badge.AppPreferences;
import app.badge.SnoozeUtils;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public ComponentName adminComponent;
    public Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Identifies the device-admin receiver; it is used both to read the current admin state
        // below and as the extra when requesting activation.
        adminComponent = new ComponentName(getActivity().getApplicationContext(), DeviceAdminBroadcastReceiver.class);

        addPreferencesFromResource(R.xml.preferences);

        // Provider and clock choice cannot be changed while LocationService.isActive is true.
        ListPreference listPref2_6 = (ListPreference) findPreference("pref_key_location_provider_set");
        ListPreference listPref = (ListPreference) findPreference("pref_clock_choice");
        if (LocationService.isActive) {
            listPref2_6.setEnabled(false);
            listPref.setEnabled(false);
        }

        // These entries start disabled, and only the branches below turn them back on, so any
        // entry those branches skip stays locked.
        ListPreference snooze = (ListPreference) findPreference("pref_snooze");
        snooze.setEnabled(false);

        CheckBoxPreference active = (CheckBoxPreference) findPreference("pref_active_sensibility");
        active.setEnabled(false);
        CheckBoxPreference pref_mounting = (CheckBoxPreference) findPreference("pref_passenger_seat");
        pref_mounting.setEnabled(false);
        CheckBoxPreference pref_share_position = (CheckBoxPreference) findPreference("pref_challenge_share_position");
        pref_share_position.setEnabled(false);
        CheckBoxPreference share_max_speed = (CheckBoxPreference) findPreference("pref_check_max_speed");
        share_max_speed.setEnabled(false);
        CheckBoxPreference participate_challenge = (CheckBoxPreference) findPreference("pref_challenge_championship_enabled");
        participate_challenge.setEnabled(false);

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);

        CheckBoxPreference checkboxDeviceAdmin = (CheckBoxPreference) findPreference("pref_device_admin");
        checkboxDeviceAdmin.setEnabled(false);

        // The checkbox mirrors whether the receiver is an active device admin; it stays disabled
        // unless the branch for registration without a Cipa token enables it while it is
        // unchecked.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
            checkboxDeviceAdmin.setChecked(true);
        } else {
            checkboxDeviceAdmin.setChecked(false);
        }

        // pref_snooze is written back as an empty string each time the screen is created, so the
        // list keeps no earlier selection; the chosen duration is kept through setSnoozeUntil
        // instead.
        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
        appPreferences.ensureEditor();
        appPreferences.editor.putString("pref_snooze", "");
        appPreferences.editor.commit();

        // Without a register code, the notification, mounting, snooze and sensitivity entries are
        // enabled and sync stays disabled; the challenge options are enabled only when a non-empty
        // challenge token is stored.
        if (!appPreferences.hasRegisterCode() == true) {
            CheckBoxPreference notification = (CheckBoxPreference) findPreference("pref_notification");
            notification.setEnabled(true);
            pref_mounting.setEnabled(true);
            snooze.setEnabled(true);
            active.setEnabled(true);
            ListPreference listPref2_5 = (ListPreference) findPreference("pref_sync");
            listPref2_5.setEnabled(false);
            if (!(appPreferences.getChallengeToken().equals(""))) {
                pref_share_position.setEnabled(true);
                share_max_speed.setEnabled(true);
                participate_challenge.setEnabled(true);
            } else {
                pref_share_position.setEnabled(false);
                pref_share_position.setEnabled(false);
                participate_challenge.setEnabled(false);
            }
        } else if (appPreferences.hasCipaToken() == false) {
            if (!checkboxDeviceAdmin.isChecked())
                checkboxDeviceAdmin.setEnabled(true);

            if (!appPreferences.isLocalSettingsEnabled()) {
                ListPreference listPref2 = (ListPreference) findPreference("pref_sync");
                listPref2.setEnabled(false);
                CheckBoxPreference notification = (CheckBoxPreference) findPreference("pref_notification");
                notification.setEnabled(false);
                listPref2_6.setEnabled(false);
                listPref.setEnabled(false);
            }
        }

        // Sends a screen view named Image/Settings to the application's analytics tracker on each
        // creation.
        App application = (App) getActivity().getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("Image/Settings");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Pairs with the registration in onResume, so the listener is not left attached after the
     * screen leaves the foreground.
     */
    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.getView().setBackgroundResource(android.R.color.background_light);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Dispatches on the changed key; keys not listed here, and the name, id and account keys,
     * cause no action.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        switch (key) {
            case "pref_notification":
                // Changing notifications while the service runs sets LocationService.isClosing; if
                // a snooze is in effect, it is restarted to end five minutes from now.
                if (LocationService.isActive) {
                    LocationService.isClosing = true;
                    if (SnoozeUtils.isSnoozed(getActivity().getApplicationContext())) {
                        AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
                        // Snooze for 5 minutes
                        appPreferences.setSnoozeUntil(System.currentTimeMillis() + 5 * 60 * 1000);
                    }
                }
                break;
            // The snooze value is a duration in milliseconds held as a string: 0 turns auto-start
            // off, while any other value turns it on and sets the snooze end to now plus that
            // amount, so 3600000 snoozes for one hour. The preference is then blanked again, and a
            // running service is flagged to close.
            case "pref_snooze": {
                ListPreference listPref1 = (ListPreference) findPreference("pref_snooze");
                String value1 = listPref1.getValue().toString();

                AppPreferences appPreferences = new AppPreferences(getActivity().getApplicationContext());
                if (value1.equals("0")) {
                    appPreferences.setAutoStart(false);
                } else {
                    appPreferences.setAutoStart(true);
                    long time = System.currentTimeMillis();
                    time = time + Long.parseLong(value1);
                    appPreferences.setSnoozeUntil(time);
                }

                appPreferences.ensureEditor();
                appPreferences.editor.putString("pref_snooze", "");
                appPreferences.editor.commit();

                if (LocationService.isActive) {
                    LocationService.isClosing = true;
                }
            }
            break;

            // The sync value is matched by position against the list's entry values: index 0
            // clears both the Wi-Fi and charging flags, 1 sets Wi-Fi only, and 2 sets charging
            // only; a value matching none of them leaves both flags as they were.
            case "pref_sync":
                ListPreference listPref2 = (ListPreference) findPreference("pref_sync");
                String value2 = listPref2.getValue();
                CharSequence[] entries2 = listPref2.getEntryValues();


                AppPreferences appPreferences2 = new AppPreferences(getActivity().getApplicationContext());
                if (value2.equals(entries2[0])) {
                    appPreferences2.setNetworkWifi(false);
                    appPreferences2.setNetworkCharging(false);
                } else if (value2.equals(entries2[1])) {
                    appPreferences2.setNetworkWifi(true);
                    appPreferences2.setNetworkCharging(false);
                } else if (value2.equals(entries2[2]))

                {
                    appPreferences2.setNetworkWifi(false);
                    appPreferences2.setNetworkCharging(true);
                }
                break;
            case "pref_name":
            case "pref_id":
            case "pref_account":
                break;

            // Any change to the device-admin checkbox opens the system activation screen for
            // adminComponent with the explanation string; the checkbox is synced with
            // isAdminActive again only on the next onCreate.
            case "pref_device_admin":

                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description));
                startActivity(intent);
                break;
        }
    }
}
