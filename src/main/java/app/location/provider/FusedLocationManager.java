/*
 * Requests high-accuracy fused location updates through Google Play Services, delivered by
 * broadcast to FusedLocationReceiver. start() builds the request and a new GoogleApiClient and
 * connects. onConnected then registers the PendingIntent, and stop() removes updates, disconnects
 * and clears the client. The active flag lets a connection that completes after stop() shut itself
 * down instead of registering. A failed connection records a google-play challenge event only when
 * a register code is stored.
 */
package app.location.provider;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.badge.AppPreferences;
import app.notification.TripNotifier;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.prinovia.trekken.R;
import com.prinovia.trekken.location.providers.FusedLocationReceiver;

public class FusedLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    public Context context;
    public GoogleApiClient apiClient;
    public LocationRequest locationRequest;
    public PendingIntent pendingIntent;
    /**
     * True from start() until stop(); checked in onConnected.
     */
    public boolean active = true;


    public FusedLocationManager(Context context)
    {
        this.context = context;
    }

    public void start()
    {
        active = true;
        // Asks for updates about every 1000 ms, at most every 500 ms, with no minimum distance, so
        // a device at rest still gets fixes.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setSmallestDisplacement(0);


        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        apiClient.connect();
    }

    public void stop()
    {
        if (apiClient != null)
        {
            // Updates are only removed over a connected client; a client that is still connecting
            // is just disconnected.
            if (apiClient.isConnected())
            {
                LocationServices.FusedLocationApi
                        .removeLocationUpdates(apiClient, pendingIntent);
            }

            apiClient.disconnect();
        }

        apiClient = null;
        active = false;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // A client that is neither connected nor connecting is asked to connect again. Otherwise
        // the broadcast PendingIntent is created with request code 0 and FLAG_UPDATE_CURRENT,
        // which is the one stop() removes later, and updates are requested.
        if (active)
        {
            if (apiClient != null)
            {
                if (!apiClient.isConnected() && !apiClient.isConnecting())
                {
                    apiClient.connect();
                }
                else
                {
                    Intent intent = new Intent(context, FusedLocationReceiver.class);

                    pendingIntent = PendingIntent.getBroadcast(context,
                            0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
                            locationRequest, pendingIntent);
                }
            }
        }
        else
        {
            stop();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        AppPreferences appPreferences = new AppPreferences(context);
        TripNotifier tripNotifier = new TripNotifier(context);

        // The event is saved only when a register code is stored; no reconnect is attempted here.
        if (!appPreferences.getRegisterCode().equals(""))
        {
            tripNotifier.saveChallengeEvent("google-play",
                    context.getString(R.string.message_attention_google_play) + " " +
                            context.getString(R.string.message_location_notification_not_synced_message),
                    System.currentTimeMillis());
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {

    }
}
