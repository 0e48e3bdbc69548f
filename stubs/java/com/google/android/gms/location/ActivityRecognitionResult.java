// Stand-in for Play services' ActivityRecognitionResult: the detected activities, carried as a Parcelable
// intent extra. A test plays Play services with:
// intent.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT,
//         new ActivityRecognitionResult(List.of(new DetectedActivity(DetectedActivity.IN_VEHICLE, 90))))
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {

    /** The extra under which the result travels in the update intent. */
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> activities;

    /** @param probableActivities at least one activity */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("at least one activity is needed");
        }
        this.activities = new ArrayList<>(probableActivities);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_RESULT);
    }

    /** The result in the intent, or null when it carries none. */
    @SuppressWarnings("deprecation")
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        return intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT);
    }

    /** The activity with the highest confidence; the first such one on a tie. */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = activities.get(0);
        for (DetectedActivity activity : activities) {
            if (activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(activities.size());
        for (DetectedActivity activity : activities) {
            out.writeInt(activity.getType());
            out.writeInt(activity.getConfidence());
        }
    }

    public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            int count = in.readInt();
            List<DetectedActivity> activities = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                activities.add(new DetectedActivity(in.readInt(), in.readInt()));
            }
            return new ActivityRecognitionResult(activities);
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
