/*
 * Registers Google Play Services activity recognition for the app. start() creates or reuses one
 * GoogleApiClient and begins connecting. When the connection comes up, onConnected requests
 * periodic activity updates for ActiveRecognitionService, at an interval picked from
 * AppPreferences. On API 26 and above, start() also asks for enter and exit transitions of vehicle
 * and bicycle activity; these arrive by broadcast at ActivityTransitionReceiver through a
 * PendingIntent kept in the shared ActivityRecognitionState. Connection failure and suspension
 * post notification 1215 and call start() again, and a later successful connection cancels that
 * notification.
 */
package app.location.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.badge.AppPreferences;
import app.notification.TripNotifier;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.prinovia.trekken.R;
import com.prinovia.trekken.location.service.ActiveRecognitionService;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    // Hold a reference to the context
    public Context context = null;

    // Hold a reference to the state variable
    public ActivityRecognitionState state;

    // Hold a reference to the PendingIntent
    public PendingIntent pendingIntent;
    /**
     * Created once by ensureClient and then reused, so every reconnect goes through the same
     * client and its registered callbacks; null until start() or onConnected first runs.
     */
    public GoogleApiClient apiClient;

    public ActivityRecognitionManager(Context context)
    {
        this.context = context;
        // Create an instance of the state variable
        this.state = new ActivityRecognitionState();
    }

    /**
     * Connecting is asynchronous, so the periodic update request waits for onConnected. The
     * transition request below is sent at once through a separate ActivityRecognitionClient that
     * does not use apiClient.
     */
    public void start()
    {
        ensureClient();
        apiClient.connect();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Context and PendingIntent go on the shared state object, which is also handed to
            // both task listeners.
            state.context = this.context;

            // No PendingIntent flags. With request code 0 and the same target, repeated start()
            // calls get back the existing PendingIntent rather than a new one.
            int flag = 0;

            // Create the PendingIntent targeting the ActivityTransitionReceiver
            state.pendingIntent = PendingIntent.getBroadcast(this.context, 0,
                    new Intent(this.context.getApplicationContext(), ActivityTransitionReceiver.class),
                    flag);

            // Create the request
            ActivityTransitionRequest activityTransitionRequest =
                    new ActivityTransitionRequest(buildTransitions());

            // Get the client
            ActivityRecognitionClient client = com.google.android.gms.location.ActivityRecognition.getClient(
                    this.context);

            // Request the activity recognition updates
            Task<Void> voidTask = client.requestActivityTransitionUpdates(activityTransitionRequest,
                    state.pendingIntent);

            // Register a success callback
            voidTask.addOnSuccessListener(new ActivityRequestSuccessListener(state));

            // Register a failure callback
            voidTask.addOnFailureListener(new ActivityRequestFailureListener(state));
        }
    }

    // Enter and exit transitions for driving and cycling
    private static List<ActivityTransition> buildTransitions()
    {
        List<ActivityTransition> transitions = new ArrayList<>();

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build());

        return transitions;
    }


    /**
     * Builds the client on the application context, and only when none exists. Later calls return
     * at once, so a retry through start() reconnects the same client instead of adding another.
     */
    public final void ensureClient()
    {
        if (apiClient == null)
        {
            apiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

        }
    }

    /**
     * Runs once the client connects. It cancels the notification 1215 posted by onConnectionFailed
     * and onConnectionSuspended, then requests activity updates for ActiveRecognitionService. If
     * the client reports it is not connected, it only calls connect() again and waits for the next
     * callback.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        ensureClient();

        if (apiClient.isConnected())
        {
            TripNotifier tripNotifier = new TripNotifier(context);

            tripNotifier.cancel(1215);

            Intent intent = new Intent(context.getApplicationContext(), ActiveRecognitionService.class);

            // Below API 26 a plain service PendingIntent is used; from API 26 on,
            // getForegroundService is used because background service starts are restricted there.
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent per target and
            // replaces its extras on each call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                pendingIntent = PendingIntent.getService(context.getApplicationContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else
            {
                pendingIntent = PendingIntent.getForegroundService(context.getApplicationContext(), 0,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }


            AppPreferences appPreferences = new AppPreferences(context);

            // The detection interval is in milliseconds. With a register code it is 30000, or
            // 45000 when the battery option is on. Without one it is 45000 when active sensibility
            // is on, otherwise 15000. For example, an unregistered install with sensibility off
            // asks for updates every 15 seconds.
            if (appPreferences.hasRegisterCode())
            {
                if (!appPreferences.isBatteryOption())
                {
                    ActivityRecognition.ActivityRecognitionApi
                            .requestActivityUpdates(apiClient, 30000, pendingIntent);
                }
                else
                {
                    ActivityRecognition.ActivityRecognitionApi
                            .requestActivityUpdates(apiClient, 45000, pendingIntent);
                }
            }
            else
            {
                if (appPreferences.isActiveSensibility())
                {
                    ActivityRecognition.ActivityRecognitionApi
                            .requestActivityUpdates(apiClient, 45000, pendingIntent);
                }
                else
                {
                    ActivityRecognition.ActivityRecognitionApi
                            .requestActivityUpdates(apiClient, 15000, pendingIntent);
                }
            }
        }
        else
        {
            apiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        TripNotifier tripNotifier = new TripNotifier(context);

        tripNotifier.showNotification(1215,
                context.getString(R.string.txt_attention),
                context.getString(R.string.message_google_play_services_failed));

        // Reconnects the existing client only for transient errors. On API 26+ it also repeats the
        // transition request on each such retry.
        int errorCode = connectionResult.getErrorCode();
        // Any other error code leaves the client disconnected until something calls start() again.
        if (errorCode == ConnectionResult.NETWORK_ERROR || errorCode == ConnectionResult.TIMEOUT
                || errorCode == ConnectionResult.INTERNAL_ERROR)
        {
            start();
        }
    }

    /**
     * Shows the same notification as a failed connection, then retries whatever the suspension
     * cause. start() reconnects the existing client and, on API 26+, sends the transition request
     * again.
     */
    @Override
    public void onConnectionSuspended(int i)
    {
        TripNotifier tripNotifier = new TripNotifier(context);

        tripNotifier.showNotification(1215,
                context.getString(R.string.txt_attention),
                context.getString(R.string.message_google_play_services_failed));

        start();

    }

}
