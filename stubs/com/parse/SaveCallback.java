// Part of an in-process replacement of the Parse client and server written for this project:
// called on the main thread when a save finishes (e null on success).
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
