// Stand-in for Google Analytics: one instance per process that hands out a recording Tracker
// and records which activities report start and stop; it sends nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    public final List<Activity> started = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        // The tracking ID is ignored: every call gives a fresh Tracker with no property set.
        return new Tracker();
    }

    public void reportActivityStart(Activity activity) { started.add(activity); }

    public void reportActivityStop(Activity activity) { started.remove(activity); }
}
