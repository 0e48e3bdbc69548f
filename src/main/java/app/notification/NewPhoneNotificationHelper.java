/*
 * Shows phone-registration alerts under one shared id, 1701, so each alert replaces the previous
 * one; the fixed alert opens RegisterNewPhoneActivity.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.prinovia.trekken.R;
import com.prinovia.trekken.challenge.gui.RegisterNewPhoneActivity;

public class NewPhoneNotificationHelper extends NotificationHelper {

    public NewPhoneNotificationHelper(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * With vibrate set, the alert becomes ongoing and uses the default alarm sound with a
     * nine-step pattern of 500 ms values, alternating delay and vibration and starting with a
     * delay. Otherwise it has no sound, pattern or ongoing flag.
     */
    public void showAlert(String title, String msg, Intent intent, boolean vibrate) {
        if (vibrate) {
            Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            long[] v = new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500};
            show(intent, 1701, title, msg, true, defaultRingtoneUri, v);
        } else {
            show(intent, 1701, title, msg, false, null, null);
        }
    }

    public void showNewPhoneAlert() {
        // Show a notification
        String title = context.getString(R.string.txt_attention);
        String msg = context.getString(R.string.new_digit_notification_message);
        Intent intent = new Intent(context, RegisterNewPhoneActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        show(intent, 1701, title, msg, false, null, null);

    }

}
