package com.prinovia.trekken;

import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The host's LocationManager as a phone keeps it for the app's target SDK: since Android 12 the GpsStatus listener
 * calls throw UnsupportedOperationException only for apps that target above SDK 30, where Robolectric throws for
 * every app. Here they take the listener and deliver nothing. Registered for all tests and the start command in
 * robolectric.properties.
 */
@Implements(LocationManager.class)
public class ShadowPhoneLocationManager extends ShadowLocationManager {

    private static boolean blocked() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > Build.VERSION_CODES.R;
    }

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        if (blocked())
            return super.addGpsStatusListener(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        if (blocked())
            super.removeGpsStatusListener(listener);
    }
}
