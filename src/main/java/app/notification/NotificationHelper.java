/*
 * Builds and posts notifications on one shared channel, with a plain variant and an inbox-style
 * variant that lists several lines. On Android 8.0 and later the constructor registers the
 * channel, so constructing a helper comes before anything is shown; the context used for posting
 * is set separately by subclasses. Each show call wraps the caller's intent in a PendingIntent
 * keyed by the notification id. It then applies the blue accent color, title, text, optional
 * sound, ongoing flag and vibration, and posts under that id, which cancel later uses to remove
 * it.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.prinovia.trekken.R;

import java.util.List;

import app.badge.AppPreferences;

public class NotificationHelper {
    // Assigned by the subclasses after calling super(context)
    public Context context;
    /**
     * Every notification from these helpers goes to this one channel. On Android 8.0 and later the
     * channel's settings, not the builder's sound or vibration, decide how it alerts.
     */
    public String channelId = "trekken_notification_channel";

    public NotificationHelper(Context context) {
        // Vibration is enabled on the channel only when a register code is stored. The platform
        // keeps an existing channel's vibration setting, so the choice made when the channel is
        // first created sticks.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel = new NotificationChannel(channelId, "Trekken", NotificationManager.IMPORTANCE_DEFAULT);
            AppPreferences appPreferences = new AppPreferences(context);
            boolean hasRegisteredCode = appPreferences.hasRegisterCode();
            if (hasRegisteredCode) mChannel.enableVibration(true);
            else mChannel.enableVibration(false);

            NotificationManager notificationManager = ((NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * These overloads fill the missing sound and pattern with null, which the full version treats
     * as leaving them unset.
     */
    public void show(Intent intent, int id, String title, String message, boolean ongoing) {
        show(intent, id, title, message, ongoing, null, null);
    }

    public void show(Intent intent, int id, String title, String message, boolean ongoing, Uri sound) {
        show(intent, id, title, message, ongoing, sound, null);
    }

    public void show(Intent intent, int id, String title, String message, boolean ongoing, Uri sound, long[] pattern) {
        // The notification id is the request code, so each id gets its own PendingIntent; with
        // FLAG_UPDATE_CURRENT the newest extras apply to notifications posted with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Stays 0 (no accent) on Lollipop and earlier; the resource color applies from API 22 up.
        int color = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            color = ContextCompat.getColor(context, R.color.c_blue);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_bar)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(message)
                .setChannelId(channelId);

        if (sound != null) builder.setSound(sound);
        if (ongoing) builder.setOngoing(true);

        if (pattern != null) builder.setVibrate(pattern);

        builder.setContentIntent(pendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        mNotifyMgr.notify(id, notification);
    }

    /**
     * The list must be non-null. Each entry becomes one expanded line, and summaryText is skipped
     * when null. Unlike show, this variant never sets ongoing or vibration.
     */
    public void showInbox(Intent intent, int id, String title, String message, String summaryText, List<String> list, Uri sound) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int color = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            color = ContextCompat.getColor(context, R.color.c_blue);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_bar)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(message)
                .setChannelId(channelId);

        if (sound != null) builder.setSound(sound);

        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        if (summaryText != null) inboxStyle.setSummaryText(summaryText);

        for (String item : list) {
            inboxStyle.addLine(item);
        }

        // Moves the big view style object into the notification object.
        builder.setStyle(inboxStyle);

        builder.setContentIntent(pendingIntent);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        mNotifyMgr.notify(id, notification);
    }

    /**
     * Removes the notification posted with this id by either show variant.
     */
    public void cancel(int id) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(id);
    }

}
