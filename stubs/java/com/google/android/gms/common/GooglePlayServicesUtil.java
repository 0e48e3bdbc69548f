// Stand-in for Play services' GooglePlayServicesUtil: answers as a phone with Google Play services installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A plain dialog naming the error; there is no Play Store here to send the user to. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        Dialog dialog = new Dialog(activity);
        dialog.setTitle("Google Play services error " + errorCode);
        return dialog;
    }
}
