/*
 * Handles a choice from the snooze list shown after the user stops tracking on the profile screen.
 * Options 0 to 3 set the snooze end to one hour, one day, seven days or 28 days from now and turn
 * auto-start on. Option 4 only turns auto-start off, and any other index does nothing.
 */
package app.challenge.dialog;

import android.content.Context;
import android.content.DialogInterface;

import app.badge.AppPreferences;

public class SnoozeClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public SnoozeClickListener(ProfileFragment fragment, Context context) {
        this.context = context;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPreferences prefs = new AppPreferences(context);
        // Items follow the order of pref_snooze_until_entries
        switch (which) {
            case 0:
                prefs.setSnoozeUntil(System.currentTimeMillis() + 60 * 60 * 1000);
                prefs.setAutoStart(true);
                break;
            case 1:
                prefs.setSnoozeUntil(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                prefs.setAutoStart(true);
                break;
            case 2:
                // 7*24*60*60*1000 = 604,800,000 ms still fits in an int.
                prefs.setSnoozeUntil(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000);
                prefs.setAutoStart(true);
                break;
            case 3:
                // The 28L forces long arithmetic. 28*24*60*60*1000 = 2,419,200,000 exceeds the int
                // maximum of 2,147,483,647 and would wrap to a negative value.
                prefs.setSnoozeUntil(System.currentTimeMillis() + 28L * 24 * 60 * 60 * 1000);
                prefs.setAutoStart(true);
                break;
            case 4:
                prefs.setAutoStart(false);
                break;
            default:break;
        }
    }
}
