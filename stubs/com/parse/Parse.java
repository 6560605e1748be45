// Part of an in-process replacement of the Parse client and server written for this project:
// set-up. initialize records the keys and starts this process's server afresh.
package com.parse;

import android.content.Context;

public class Parse {

    private static volatile boolean localDatastoreEnabled;
    private static volatile String applicationId;
    private static volatile String clientKey;

    public static void enableLocalDatastore(Context context) {
        localDatastoreEnabled = true;
    }

    /**
     * Records the keys and empties the server: objects, pins, files, current user, installation,
     * cloud functions (the backend's own are defined again), analytics and push settings.
     * Registered subclasses and the local datastore setting are kept (the app sets them up before
     * this call).
     */
    public static void initialize(Context context, String appId, String key) {
        applicationId = appId;
        clientKey = key;
        ParseServer.reset();
        ParseUser.setCurrentUser(null);
        ParseInstallation.reset();
        ParseAnalytics.reset();
        PushService.reset();
        ParseFacebookUtils.reset();
    }

    /** Not called by the app. */
    public static boolean isLocalDatastoreEnabled() {
        return localDatastoreEnabled;
    }

    /** The application id given to initialize. Not called by the app. */
    public static String getApplicationId() {
        return applicationId;
    }

    /** The client key given to initialize. Not called by the app. */
    public static String getClientKey() {
        return clientKey;
    }
}
