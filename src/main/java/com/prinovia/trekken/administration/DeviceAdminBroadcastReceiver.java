package com.prinovia.trekken.administration;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device administrator component. InstallActivity, MainActivity and SettingsFragment
 * ask DevicePolicyManager whether it is active and request its activation; it reacts to no
 * admin event itself.
 */
public class DeviceAdminBroadcastReceiver extends DeviceAdminReceiver {
}
