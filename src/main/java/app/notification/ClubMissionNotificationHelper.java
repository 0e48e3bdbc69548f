/*
 * Posts club mission notifications through the shared NotificationHelper machinery. Each one opens
 * MainActivity with an extra naming the mission fragment to select and plays the default
 * notification sound.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;

import app.club.card.ClubMissionFragment;

public class ClubMissionNotificationHelper extends NotificationHelper {

    public ClubMissionNotificationHelper(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Uses id 2501, so a newer result replaces an earlier one and leaves the new-mission alert
     * (2502) untouched. The success flag only picks which message string is shown.
     */
    public void showMissionResult(boolean success) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Class.toString() yields "class " plus the fully qualified name, so code reading this
        // extra must compare against that same form.
        intent.putExtra("fragment_selection", ClubMissionFragment.class.toString());
        intent.putExtra("mission_accepted", true);
        Uri defaultNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String msg = context.getString(R.string.club_mission_notification_success);
        if (!success)
            msg = context.getString(R.string.club_mission_notification_failed);
        show(intent, 2501, context.getString(R.string.club_mission_notification_title), msg, false, defaultNotificationUri);
    }


    /**
     * Same target and sound as the result notification but without the mission_accepted extra,
     * posted under its own id 2502.
     */
    public void showNewMissionAlert() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fragment_selection", ClubMissionFragment.class.toString());
        Uri defaultNotificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String msg = context.getString(R.string.club_mission_notification_new_mission);
        show(intent, 2502, context.getString(R.string.club_mission_notification_title), msg, false, defaultNotificationUri);
    }
}
