// Part of an in-process replacement of the Parse client and server written for this project:
// called on the main thread when a login finishes (user null when cancelled).
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
