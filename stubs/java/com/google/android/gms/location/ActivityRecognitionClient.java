// Stand-in for Play services' ActivityRecognitionClient: transition requests succeed at once (real Tasks from
// play-services-tasks); the PendingIntents are kept, shared by every client as on a phone, and nothing is delivered.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ActivityRecognitionClient {

    private static final Map<PendingIntent, ActivityTransitionRequest> transitionRequests = new LinkedHashMap<>();

    ActivityRecognitionClient() {
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        synchronized (transitionRequests) {
            transitionRequests.put(pendingIntent, request);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        synchronized (transitionRequests) {
            transitionRequests.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** Test hook: the PendingIntents that currently receive transition reports. */
    public static List<PendingIntent> getTransitionPendingIntents() {
        synchronized (transitionRequests) {
            return new ArrayList<>(transitionRequests.keySet());
        }
    }

    /** Test hook: forgets every registration (kept for the life of the JVM). */
    public static void reset() {
        synchronized (transitionRequests) {
            transitionRequests.clear();
        }
    }
}
