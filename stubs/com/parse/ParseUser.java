// Part of an in-process replacement of the Parse client and server written for this project:
// a user (class _User) and the process's current user.
package com.parse;

@ParseClassName("_User")
public class ParseUser extends ParseObject {

    private static ParseUser currentUser;

    boolean isNew;

    public ParseUser() {
        super();
    }

    public static ParseUser getCurrentUser() {
        synchronized (ParseServer.LOCK) {
            return currentUser;
        }
    }

    /**
     * Makes user the logged-in user, as a login would (null logs out). Not called by the app:
     * a way for tests to start with a cached user.
     */
    public static void setCurrentUser(ParseUser user) {
        synchronized (ParseServer.LOCK) {
            currentUser = user;
        }
    }

    /** True only for a user just created by the login that returned it. */
    public boolean isNew() {
        synchronized (ParseServer.LOCK) {
            return isNew;
        }
    }
}
