// Stand-in for Play services' ActivityTransitionResult: marks an intent as a transition report. The app reads
// no events from it, so it carries none. A test plays Play services with:
// intent.putExtra(ActivityTransitionResult.EXTRA_ACTIVITY_TRANSITION_RESULT, new ActivityTransitionResult())
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class ActivityTransitionResult implements Parcelable {

    /** The extra under which the result travels in the transition intent. */
    public static final String EXTRA_ACTIVITY_TRANSITION_RESULT =
            "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";

    public ActivityTransitionResult() {
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TRANSITION_RESULT);
    }

    /** The result in the intent, or null when it carries none. */
    @SuppressWarnings("deprecation")
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return intent.getParcelableExtra(EXTRA_ACTIVITY_TRANSITION_RESULT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    public static final Creator<ActivityTransitionResult> CREATOR = new Creator<ActivityTransitionResult>() {
        @Override
        public ActivityTransitionResult createFromParcel(Parcel in) {
            return new ActivityTransitionResult();
        }

        @Override
        public ActivityTransitionResult[] newArray(int size) {
            return new ActivityTransitionResult[size];
        }
    };
}
