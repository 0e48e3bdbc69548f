// Stand-in for Play services' FusedLocationProviderApi: keeps the PendingIntents and listeners it is given
// and delivers nothing itself; a test plays Play services by sending to them (see getPendingIntents, getListeners).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<PendingIntent, LocationRequest> intentRequests = new LinkedHashMap<>();
    private final Map<LocationListener, LocationRequest> listenerRequests = new LinkedHashMap<>();
    private final Map<LocationListener, GoogleApiClient> listenerClients = new LinkedHashMap<>();

    FusedLocationProviderApi() {
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            PendingIntent callbackIntent) {
        checkConnected(client);
        intentRequests.put(callbackIntent, request);
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        checkConnected(client);
        listenerRequests.put(listener, request);
        listenerClients.put(listener, client);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        checkConnected(client);
        intentRequests.remove(callbackIntent);
    }

    /** Test hook: the PendingIntents that currently receive updates, in the order they were registered. */
    public synchronized List<PendingIntent> getPendingIntents() {
        return new ArrayList<>(intentRequests.keySet());
    }

    /**
     * Test hook: the listeners that currently receive updates. A listener's registration ends when its
     * client disconnects, as with the real client.
     */
    public synchronized List<LocationListener> getListeners() {
        List<LocationListener> live = new ArrayList<>();
        for (Map.Entry<LocationListener, GoogleApiClient> entry : listenerClients.entrySet()) {
            if (entry.getValue().isConnected()) {
                live.add(entry.getKey());
            }
        }
        return live;
    }

    /** Test hook: forgets every registration (the keeper lives as long as the JVM). */
    public synchronized void reset() {
        intentRequests.clear();
        listenerRequests.clear();
        listenerClients.clear();
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
