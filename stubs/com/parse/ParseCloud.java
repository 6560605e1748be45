// Part of an in-process replacement of the Parse client and server written for this project:
// runs the cloud functions that the server side has defined.
package com.parse;

import java.util.Map;

public class ParseCloud {

    /** Server-side code of a cloud function. Not part of the client API the app uses. */
    public interface Function {
        /** Returns the function's result; throw ParseException to answer an error. */
        Object call(Map<String, ?> params) throws ParseException;
    }

    /** Defines (or replaces) the cloud function name on this process's server. */
    public static void define(String name, Function function) {
        ParseServer.define(name, function);
    }

    /**
     * Defines (or replaces) the server's beforeFind trigger of className: it runs before each
     * query of that class that reaches the server, and a ParseException it throws answers the query.
     */
    public static void beforeFind(String className, Function trigger) {
        ParseServer.define("beforeFind:" + className, trigger);
    }

    /**
     * Defines (or replaces) the server's beforeSave trigger of className ("@File" for files): it
     * runs before each save of that class, and a ParseException it throws answers the save.
     */
    public static void beforeSave(String className, Function trigger) {
        ParseServer.define("beforeSave:" + className, trigger);
    }

    public static <T> void callFunctionInBackground(String name, Map<String, ?> params,
            final FunctionCallback<T> callback) {
        Object result = null;
        ParseException error = null;
        Function f = ParseServer.function(name);
        if (f == null) {
            error = new ParseException(ParseException.SCRIPT_ERROR, "function not found");
        } else {
            try {
                result = f.call(params);
            } catch (ParseException e) {
                error = e;
            }
        }
        @SuppressWarnings("unchecked")
        final T value = (T) result;
        final ParseException err = error;
        ParseServer.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(value, err);
                }
            }
        });
    }
}
