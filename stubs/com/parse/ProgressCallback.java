// Part of an in-process replacement of the Parse client and server written for this project:
// upload progress in percent, called on the main thread.
package com.parse;

public interface ProgressCallback {
    void done(Integer percentDone);
}
