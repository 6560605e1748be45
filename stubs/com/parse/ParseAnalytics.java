// Part of an in-process replacement of the Parse client and server written for this project:
// counts app opens.
package com.parse;

import android.content.Intent;

public class ParseAnalytics {

    private static int appOpens;

    public static void trackAppOpened(Intent intent) {
        synchronized (ParseAnalytics.class) {
            appOpens++;
        }
    }

    /** How many app opens were tracked since Parse.initialize. Not called by the app. */
    public static int getAppOpenedCount() {
        synchronized (ParseAnalytics.class) {
            return appOpens;
        }
    }

    static void reset() {
        synchronized (ParseAnalytics.class) {
            appOpens = 0;
        }
    }
}
