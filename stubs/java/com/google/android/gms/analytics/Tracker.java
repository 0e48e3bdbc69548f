// Stand-in for Google Analytics' Tracker: records the hits it is given; sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public Tracker() {
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Keeps a copy of the hit; the screen name set last goes with it as "cd", as a real hit would carry it. */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null && !hit.containsKey("cd")) {
            hit.put("cd", screenName);
        }
        hits.add(Collections.unmodifiableMap(hit));
    }

    /** Test hook: the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
