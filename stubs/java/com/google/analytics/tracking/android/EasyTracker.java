// Stand-in for Google Analytics' EasyTracker, an analytics service that is not rebuilt here: it
// only writes each screen's start and stop to the log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import timber.log.Timber;

public class EasyTracker {
    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Timber.i("Analytics: start %s", activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Timber.i("Analytics: stop %s", activity.getClass().getSimpleName());
    }
}
