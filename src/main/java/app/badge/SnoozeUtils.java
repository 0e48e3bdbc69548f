/*
 * Reports a snooze while the current time is at or before the pref_snooze_until value that
 * AppPreferences.setSnoozeUntil stores.
 */
package app.badge;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SnoozeUtils {

	public static boolean isSnoozed(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		Long prefSnooze = preferences.getLong("pref_snooze_until", 0);
		return System.currentTimeMillis() <= prefSnooze;
	}
}
