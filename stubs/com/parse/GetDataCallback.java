// Part of an in-process replacement of the Parse client and server written for this project:
// receives a file's bytes on the main thread.
package com.parse;

public interface GetDataCallback {
    void done(byte[] data, ParseException e);
}
