/*
 * Runs as a foreground IntentService that handles activity-recognition results. For each result it
 * reads the stored previous recognition, normalises it into last_recognition_2, records the new
 * most probable activity through StatsPreferences and, for some activity types, calls
 * startLocationServiceIfNeeded. That method starts LocationService only after checks on the shared
 * LocationService.isActive flag, the network type, the register code and the preferences. The
 * previous recognition also decides the isSensible flag passed along to those checks.
 */
package com.prinovia.trekken.location.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.badge.AppPreferences;
import app.notification.TripNotifier;
import app.score.StatsPreferences;
import app.score.TransportMode;

import shared.util.codec.TransportModeCodec;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.prinovia.trekken.R;

public class ActiveRecognitionService extends IntentService
{
    /**
     * Fixed id that onCreate passes to startForeground for the notification that keeps this
     * service in the foreground.
     */
    public int notificationId = 140445378;
    public TripNotifier foregroundNotifier;

    public ActiveRecognitionService()
    {
        super("Active Recognition");
    }

    /**
     * Returns without starting anything when LocationService.isActive is set. The checks that
     * follow run in order, and each one can end the call early.
     */
    public final void startLocationServiceIfNeeded(boolean isSensible)
    {
        if(LocationService.isActive == false)
        {
            NetworkInfo networkInfo = null;
            ConnectivityManager connectivityManager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();

            // A connected or connecting Wi-Fi network suppresses the start even when every other
            // condition would allow it.
            if( networkInfo != null && networkInfo.isConnectedOrConnecting() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            {
                return;
            }

            AppPreferences appPreferences = new AppPreferences(getApplicationContext());

            // The auto-start preference is consulted only when no register code is stored, and a
            // missing value counts as true.
            if(appPreferences.getRegisterCode().equals(""))
            {
                appPreferences.ensurePreferences();
                if(Boolean.valueOf(appPreferences.preferences.getBoolean("pref_auto_start", true)) == false)
                {
                    return;
                }
            }

            if (appPreferences.getRegisterCode().equals("") && appPreferences.isActiveSensibility() && !isSensible)
            {
                // Not logged in with sensibility active: start only when the recognition is sensible
                return;
            }

            Intent serviceIntent = new Intent(getApplicationContext(), LocationService.class);
            // Below API 26 a plain startService is used. From API 26 on, a start from the
            // background has to be a foreground start.
            if(Build.VERSION.SDK_INT < 26)
            {
                startService(serviceIntent);
            }
            else
            {
                startForegroundService(serviceIntent);
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        foregroundNotifier = new TripNotifier(getApplicationContext());
        // The service is put in the foreground as soon as it is created, before any intent is
        // handled.
        startForeground(notificationId, foregroundNotifier.buildNotification(this.getString(R.string.message_location_notification_title), this.getString(R.string.message_location_notification_activity_recognition)));
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        if(com.google.android.gms.location.ActivityRecognitionResult.hasResult(intent))
        {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            StatsPreferences statsPreferences = new StatsPreferences(getApplicationContext());

            String valueString = "";
            statsPreferences.initPrefs();
            TransportMode value = TransportMode.UNKNOWN;
            // last_recognition_1 is read before this result is recorded, so it holds the previous
            // recognition.
            valueString = statsPreferences.prefs.getString("last_recognition_1", TransportModeCodec.encode(TransportMode.UNKNOWN));

            statsPreferences.initPrefs();
            String lastRecognitionValue = statsPreferences.prefs.getString("last_recognition_2", TransportModeCodec.encode(TransportMode.UNKNOWN));

            // isSensible is true whenever the stored string differs from the encoded UNKNOWN, so
            // any earlier non-unknown recognition makes this one sensible.
            boolean isSensible = valueString.equals(TransportModeCodec.encode(TransportMode.UNKNOWN)) == false;

            // Only "vehicle" and "bicycle" map to a mode. Any other stored string, including the
            // default, becomes UNKNOWN.
            switch (valueString)
            {
                case "vehicle":
                    value = TransportMode.VEHICLE;
                    break;
                case "bicycle":
                    value = TransportMode.BICYCLE;
                    break;
                default:
                    value = TransportMode.UNKNOWN;
                    break;
            }

            statsPreferences.openEditor();

            // last_recognition_2 receives the normalised value read from last_recognition_1. For
            // example, a stored "bicycle" is written back as the encoding of BICYCLE.
            statsPreferences.prefsEditor.putString("last_recognition_2", TransportModeCodec.encode(value));
            statsPreferences.prefsEditor.commit();

            // Only IN_VEHICLE is stored as VEHICLE. ON_BICYCLE is stored as UNKNOWN but can still
            // start tracking. UNKNOWN, ON_FOOT, STILL and TILTING record UNKNOWN and start
            // nothing, while any other activity type can start the service without recording
            // anything.
            switch (mostProbableActivity.getType())
            {
                case DetectedActivity.IN_VEHICLE:
                    new StringBuilder("In Vehicle ").append(Integer.toString(mostProbableActivity.getConfidence())).toString();
                    statsPreferences.setLastRecognition(TransportMode.VEHICLE);
                    startLocationServiceIfNeeded(isSensible);
                    break;
                case DetectedActivity.ON_BICYCLE:
                    new StringBuilder("BICYCLE ").append(Integer.toString(mostProbableActivity.getConfidence())).toString();
                    statsPreferences.setLastRecognition(TransportMode.UNKNOWN);
                    startLocationServiceIfNeeded(isSensible);
                    break;
                case DetectedActivity.UNKNOWN:
                    new StringBuilder("Unknow").append(Integer.toString(mostProbableActivity.getConfidence())).toString();
                    statsPreferences.setLastRecognition(TransportMode.UNKNOWN);
                    break;
                case DetectedActivity.ON_FOOT:
                    statsPreferences.setLastRecognition(TransportMode.UNKNOWN);
                    break;
                case DetectedActivity.STILL:
                    statsPreferences.setLastRecognition(TransportMode.UNKNOWN);
                    break;
                case DetectedActivity.TILTING:
                    statsPreferences.setLastRecognition(TransportMode.UNKNOWN);
                    break;
                default:
                    startLocationServiceIfNeeded(isSensible);
                    break;
            }
        }
    }
}
