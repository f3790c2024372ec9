/*
 * Stand-in for Google Analytics' Tracker (not served on the registries here): it keeps the
 * tracking id read from the tracker's settings and sends nothing.
 */
package com.google.android.gms.analytics;

/**
 * Has no send or set methods, unlike the library's Tracker.
 */
public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }
}
