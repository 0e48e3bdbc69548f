/*
 * Listens to posted notifications and sets the static LocationService.alertsSuppressed flag when a
 * notification comes from the Google Maps or Waze package. isNotificationListenerEnabled checks
 * the secure setting that lists enabled notification listeners for this service's component.
 * showAccessDialog shows an attention dialog whose confirm callback opens the system
 * notification-listener settings, where the user can grant that access.
 */
package com.prinovia.trekken.gui.notifications;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.dialogs.VoucherDialog;

import com.prinovia.trekken.R;
import com.prinovia.trekken.location.service.LocationService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NotificationRecieverService extends NotificationListenerService {


    /**
     * Returns true only when the enabled_notification_listeners setting exists and contains this
     * service's flattened component name. A null setting yields false.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        ComponentName cn = new ComponentName(context, NotificationRecieverService.class);
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        final boolean enabled = flat != null && flat.contains(cn.flattenToString());
        return enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification mSbn) {
        // Notifications from Google Maps or Waze set LocationService.alertsSuppressed. Nothing in
        // this class ever clears the flag.
        if (mSbn.getPackageName().equals("com.google.android.apps.maps")) {
            if (!LocationService.alertsSuppressed) {
                LocationService.alertsSuppressed = true;
            }
        } else if (mSbn.getPackageName().equals("com.waze")) {
            if (!LocationService.alertsSuppressed) {
                LocationService.alertsSuppressed = true;
            }
        } else {
            new StringBuilder().append("APP ").append(mSbn.getPackageName()).toString();
        }

        // The superclass handler runs after the package check for every notification, whatever its
        // source.
        super.onNotificationPosted(mSbn);
    }

    /**
     * The context supplies the strings and starts the settings screen, and the activity hosts the
     * dialog.
     */
    public static void showAccessDialog(final Context context, Activity a) {

        String title = context.getString(R.string.message_attention);
        String body = context.getString(R.string.message_accept_notification_permission);
        String button = context.getString(R.string.txt_ok);

        VoucherDialog.VoucherCallback ds = new VoucherDialog.VoucherCallback(){
            @Override
            public void onConfirm(Activity activity) {
                // The action string opens the notification access screen in system settings.
                Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called on a Context
                // that is not an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        };

        VoucherDialog.showVoucherWithDismissCallback(a, title, body, false, ds).show();
    }



}
