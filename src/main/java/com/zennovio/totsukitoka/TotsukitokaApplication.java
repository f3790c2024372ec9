/*
 * Application that builds one analytics Tracker from the ga_tracker XML on first request, and
 * calls cyd.oek as soon as the base context is attached, before onCreate runs.
 */
package com.zennovio.totsukitoka;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import zv.ixja.w.cyd;

public class TotsukitokaApplication extends Application {
    Tracker _tracker;

    /**
     * Synchronized so that threads asking at the same time share a single Tracker.
     */
    public synchronized Tracker getTracker() {
        if (_tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            _tracker = analytics.newTracker(R.xml.ga_tracker);
        }
        return _tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        cyd.oek(this);        
    }
}
