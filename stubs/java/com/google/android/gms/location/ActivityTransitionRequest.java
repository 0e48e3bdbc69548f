// Stand-in for Play services' ActivityTransitionRequest: the list of transitions the app wants to hear about.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityTransitionRequest {

    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = Collections.unmodifiableList(new ArrayList<>(transitions));
    }
}
