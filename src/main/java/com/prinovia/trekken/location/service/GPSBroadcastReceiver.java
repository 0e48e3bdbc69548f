/*
 * Reacts to broadcasts by reading the current GPS setting from the content resolver. When GPS is
 * off, it shows an alert, queues a "gps-disabled" server report and records a "gps-off" incident
 * at the best known position. When GPS is on, it queues a "gps-enabled" report and cancels the
 * alert. Reports go through saveGpsReport, which skips devices without a register code and allows
 * at most one report every five minutes. It inserts each report into UploadDatabase and makes sure
 * UploadService is running to send it.
 */
package com.prinovia.trekken.location.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.badge.AppPreferences;
import app.db.upload.UploadDatabase;
import app.notification.IncidentVoiceAlert;
import app.notification.NewPhoneNotificationHelper;
import app.score.StatsPreferences;
import app.server.messages.MessageRequest;

import shared.util.codec.TransportModeCodec;

import com.prinovia.trekken.R;
import com.prinovia.trekken.gui.MainActivity;
import com.prinovia.trekken.network.business.service.UploadService;

import java.sql.SQLException;

import org.json.JSONException;

public class GPSBroadcastReceiver extends BroadcastReceiver
{
    public GPSBroadcastReceiver()
    {
    }

    /**
     * The final showAlert argument is true only when a register code is stored, so the alert
     * differs for registered and unregistered devices.
     */
    public static void showGpsOffNotification(Context context)
    {
        Intent activeMessageIntent = new Intent(context.getApplicationContext(), MainActivity.class);

        // Load pending intent
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context.getApplicationContext(), 0,
                        activeMessageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Alert the user that the GPS is off
        NewPhoneNotificationHelper notificationHelper = new NewPhoneNotificationHelper(context);

        AppPreferences appPreferences = new AppPreferences(context);
        if(!appPreferences.getRegisterCode().equals(""))
        {
            notificationHelper.showAlert(context.getString(R.string.message_attention),
                    context.getString(R.string.message_location_gps_off), activeMessageIntent, true);
        }
        else
        {
            notificationHelper.showAlert(context.getString(R.string.message_attention),
                    context.getString(R.string.message_location_gps_off), activeMessageIntent, false);
        }
    }

    public void cancelGpsOffNotification(Context context)
    {
        NewPhoneNotificationHelper notificationHelper = new NewPhoneNotificationHelper(context);
        // Cancels the helper's notification with id 1701.
        notificationHelper.cancel(1701);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The GPS state is read from system settings rather than from the intent, so every
        // broadcast is judged by the current setting.
        if(!TransportModeCodec.isGpsEnabled(context.getContentResolver()))
        {
            showGpsOffNotification(context);
            saveGpsReport(context, "gps-disabled", context.getString(R.string.message_location_gps_off));
            StatsPreferences stats = new StatsPreferences(context);
            double latitude = stats.getLatitude();
            double longitude = stats.getLongitude();

            // Exactly 0.0 for both stored coordinates counts as no stored position, and the code
            // then falls back to LocationService's last fix.
            if (latitude == 0.0 && longitude == 0.0)
            {
                latitude = LocationService.lastLatitude;
                longitude = LocationService.lastLongitude;
            }
            IncidentVoiceAlert voiceAlert = new IncidentVoiceAlert(context);
            // The incident is recorded even when both fallback coordinates are also 0.0.
            voiceAlert.recordIncident(context, 1041, System.currentTimeMillis(), null, "", latitude, longitude, 0,0,0,0,0,0,0,0,0,0, "gps-off");
        }
        else
        {
            saveGpsReport(context, "gps-enabled", context.getString(R.string.message_location_gps_on));
            cancelGpsOffNotification(context);
        }
    }

    /**
     * Queues a server message of the given category for registered devices only, throttled through
     * the pref_last_report_gps timestamp.
     */
    public final void saveGpsReport(Context context, String category, String message)
    {
        AppPreferences appPreferences = new AppPreferences(context);

        if(appPreferences.getRegisterCode().equals(""))
            return;

        long nowMillis = System.currentTimeMillis();
        appPreferences.ensurePreferences();
        long last = appPreferences.preferences.getLong("pref_last_report_gps", 0);
        long diff = nowMillis - last;

        // Allows one report per 300000 ms (five minutes), whatever the category. Example: last
        // 1,000,000 and now 1,200,000 give a diff of 200,000, so nothing is sent. A last value of
        // 0 (never reported) always passes.
        if(diff > 300000L)
        {
            long time = System.currentTimeMillis();
            MessageRequest request = null;
            UploadDatabase database = new UploadDatabase(context.getApplicationContext());
            database.openWritable();

            try
            {
                request = new MessageRequest(context.getApplicationContext(), category, message);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            try
            {
                // A failed MessageRequest construction leaves request null. Throwing here sends
                // that case through the same catch, so nothing is inserted but the database is
                // still closed in finally.
                if(request == null)
                    throw new SQLException(" Empty json string");

                database.insertTask(MessageRequest.class.toString(), time, request.payload.toString());
            }
            catch(SQLException e)
            {
                e.printStackTrace();
            }
            finally
            {
                database.database.close();
                database.close();
            }

            // The timestamp is saved even when the insert failed, so that case also blocks reports
            // for the next five minutes.
            time = System.currentTimeMillis();
            appPreferences.ensureEditor();
            appPreferences.editor.putLong("pref_last_report_gps", time);
            appPreferences.editor.commit();

            // UploadService is started only when its static running flag is false. From API 26 on,
            // the start has to be a foreground start.
            if(UploadService.running == false)
            {
                Intent uploadIntent = new Intent(context, UploadService.class);
                if(Build.VERSION.SDK_INT < 26)
                {
                    context.startService(uploadIntent);
                }
                else
                {
                    context.startForegroundService(uploadIntent);
                }
            }
        }
    }
}
