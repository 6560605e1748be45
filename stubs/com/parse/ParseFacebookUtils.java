// Part of an in-process replacement of the Parse client and server written for this project:
// joins the Facebook sign-in stand-in (com.facebook.Session) to ParseUser: a Facebook id is one
// _User, found by its authData or created on the first login.
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseFacebookUtils {

    /** Request code of the Facebook login screen started by logIn. */
    static final int REQUEST_CODE = 32665;

    private static String facebookAppId;
    private static LogInCallback pendingLogin;

    public static void initialize(String appId) {
        synchronized (ParseFacebookUtils.class) {
            facebookAppId = appId;
        }
    }

    /** The Facebook app id given to initialize. Not called by the app. */
    public static String getFacebookAppId() {
        synchronized (ParseFacebookUtils.class) {
            return facebookAppId;
        }
    }

    public static Session getSession() {
        return Session.getActiveSession();
    }

    /** Starts the Facebook login screen; finishAuthentication completes the login. */
    public static void logIn(Collection<String> permissions, Activity activity, LogInCallback callback) {
        synchronized (ParseFacebookUtils.class) {
            pendingLogin = callback;
        }
        List<String> list = permissions == null ? new ArrayList<String>() : new ArrayList<String>(permissions);
        Session.openForRead(activity, REQUEST_CODE, list);
    }

    /** To be called from the activity's onActivityResult. */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
        final LogInCallback callback;
        synchronized (ParseFacebookUtils.class) {
            callback = pendingLogin;
        }
        Session session = Session.getActiveSession();
        if (callback == null || session == null) {
            return;
        }
        if (!session.onActivityResult(requestCode, resultCode, data)) {
            return; // not the answer of our login screen
        }
        synchronized (ParseFacebookUtils.class) {
            pendingLogin = null;
        }
        ParseUser user = null;
        ParseException error = null;
        if (session.isOpened()) {
            try {
                user = userFor(session.getUserId());
                ParseUser.setCurrentUser(user);
            } catch (ParseException e) {
                error = e;
                user = null;
            }
        }
        final ParseUser result = user;
        final ParseException err = error;
        ParseServer.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(result, err);
            }
        });
    }

    /** The _User linked to this Facebook id; a new, saved one (isNew) when there is none. */
    private static ParseUser userFor(String facebookId) throws ParseException {
        synchronized (ParseServer.LOCK) {
            ParseUser user = ParseServer.findFacebookUser(facebookId);
            if (user != null) {
                user.isNew = false;
                return user;
            }
            Map<String, Object> facebook = new HashMap<String, Object>();
            facebook.put("id", facebookId);
            Map<String, Object> authData = new HashMap<String, Object>();
            authData.put("facebook", facebook);
            user = new ParseUser();
            user.put("authData", authData);
            ParseServer.save(user);
            user.isNew = true;
            return user;
        }
    }

    static void reset() {
        synchronized (ParseFacebookUtils.class) {
            pendingLogin = null;
        }
    }
}
