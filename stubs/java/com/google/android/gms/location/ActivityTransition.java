// Stand-in for Play services' ActivityTransition: an activity type paired with entering or leaving it.
package com.google.android.gms.location;

public class ActivityTransition {

    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int activityType;
    private final int transitionType;

    private ActivityTransition(int activityType, int transitionType) {
        this.activityType = activityType;
        this.transitionType = transitionType;
    }

    public static class Builder {

        private int activityType = -1;
        private int transitionType = -1;

        public Builder() {
        }

        public Builder setActivityType(int activityType) {
            this.activityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            this.transitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            if (activityType == -1 || transitionType == -1) {
                throw new IllegalStateException("activity type and transition must both be set");
            }
            return new ActivityTransition(activityType, transitionType);
        }
    }
}
