package com.prinovia.trekken.all;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application. It holds the one analytics Tracker that the screens share.
 */
public class App extends Application {
    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null)
            tracker = new Tracker();
        return tracker;
    }
}
