/*
 * Keeps one volatile flag that says whether an app screen is in the foreground. Each resume-style
 * method sets it and each pause or leave method clears it. The last call wins, and screens are not
 * counted.
 */
package com.elvalio.itelmobiledialer.util;

/** Tracks whether one of the app's screens is in the foreground; the screens report their resume and leave. */
public final class AppStateTracker {
    /**
     * Volatile, so background threads that read it see the latest call made from a screen.
     */
    public static volatile boolean foreground;

    public static void activityResumed() {
        foreground = true;
    }

    public static void activityPaused() {
        foreground = false;
    }

    public static void markForeground() {
        foreground = true;
    }

    public static void markBackground() {
        foreground = false;
    }

    public static void markResumed() {
        foreground = true;
    }

    public static void onActivityResumed() {
        foreground = true;
    }

    /** The user left the app (home key). */
    public static void onUserLeave() {
        foreground = false;
    }
}
