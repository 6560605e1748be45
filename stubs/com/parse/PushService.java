// Part of an in-process replacement of the Parse client and server written for this project:
// remembers the activity that notifications without their own target open.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {

    private static Class<? extends Activity> defaultPushCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        synchronized (PushService.class) {
            defaultPushCallback = cls;
        }
    }

    /** The class given to setDefaultPushCallback (null before). Not called by the app. */
    public static Class<? extends Activity> getDefaultPushCallback() {
        synchronized (PushService.class) {
            return defaultPushCallback;
        }
    }

    static void reset() {
        synchronized (PushService.class) {
            defaultPushCallback = null;
        }
    }
}
