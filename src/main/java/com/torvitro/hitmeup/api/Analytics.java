/*
 * Routes analytics events to one AnalyticsManager held by a lazily made singleton. Events recorded
 * before initAnalytics has succeeded are dropped silently, because record skips a null manager.
 */
package com.torvitro.hitmeup.api;

import android.content.Context;

import com.torvitro.hitmeup.model.CurrentUser;

import analytics.AnalyticsManager;

/**
 * Records the app's analytics events in the analytics manager once initAnalytics has made one.
 */
public class Analytics {

    /**
     * Must be set before initAnalytics, which returns false while it is null.
     */
    public static Context context;

    private static Analytics instance;

    public AnalyticsManager analyticsManager;

    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * Makes the analytics manager; it needs the context to be set first.
     */
    public static boolean initAnalytics() {
        if (context == null) {
            return false;
        }
        // A repeated call keeps the existing manager.
        if (getInstance().analyticsManager == null) {
            getInstance().analyticsManager = new AnalyticsManager();
        }
        return true;
    }

    public static void setUserAttributes(CurrentUser user) {
        // User attributes go out as a "user" event with the id under "uid".
        trackEventWithAttribute("user", "uid", String.valueOf(user.getId()));
    }

    public static void trackEvent(String name) {
        trackEventWithAttribute(name, null, null);
    }

    public static void trackEventWithAttribute(String name, String key, String value) {
        record(name, key, value);
    }

    public static void trackEventWithMetric(String name, String key, double value) {
        record(name, key, value);
    }

    /**
     * Attribute and metric events share this path; trackEvent passes a null key and a null value.
     */
    private static void record(String name, String key, Object value) {
        AnalyticsManager manager = getInstance().analyticsManager;
        if (manager != null) {
            manager.getEventClient().recordEvent(name, key, value);
        }
    }
}
