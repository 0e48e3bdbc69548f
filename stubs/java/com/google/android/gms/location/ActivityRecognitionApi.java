// Stand-in for Play services' ActivityRecognitionApi: keeps the PendingIntents asked to receive activity
// updates, with their intervals, and delivers nothing itself; a test sends an ActivityRecognitionResult to them.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityRecognitionApi {

    private final Map<PendingIntent, Long> intervals = new LinkedHashMap<>();

    ActivityRecognitionApi() {
    }

    public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
            PendingIntent callbackIntent) {
        FusedLocationProviderApi.checkConnected(client);
        intervals.put(callbackIntent, detectionIntervalMillis);
    }

    public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        FusedLocationProviderApi.checkConnected(client);
        intervals.remove(callbackIntent);
    }

    /** Test hook: the PendingIntents that currently receive activity updates. */
    public synchronized List<PendingIntent> getPendingIntents() {
        return new ArrayList<>(intervals.keySet());
    }

    /** Test hook: forgets every registration (the keeper lives as long as the JVM). */
    public synchronized void reset() {
        intervals.clear();
    }
}
