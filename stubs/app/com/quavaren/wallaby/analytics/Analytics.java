package com.quavaren.wallaby.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service: events are logged and kept in memory.
 */
public class Analytics {

    public static final List<String> events = new ArrayList<>();

    public static synchronized void logEvent(String category, String action, String label) {
        String event = category + "/" + action + "/" + label;
        Log.i("Analytics", event);
        events.add(event);
    }
}
