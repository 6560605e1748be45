// Part of an in-process replacement of the Parse client and server written for this project:
// receives a cloud function's result on the main thread.
package com.parse;

public interface FunctionCallback<T> {
    void done(T object, ParseException e);
}
