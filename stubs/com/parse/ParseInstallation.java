// Part of an in-process replacement of the Parse client and server written for this project:
// this device's installation (class _Installation), one per process.
package com.parse;

@ParseClassName("_Installation")
public class ParseInstallation extends ParseObject {

    private static ParseInstallation current;

    public ParseInstallation() {
        super();
    }

    public static ParseInstallation getCurrentInstallation() {
        synchronized (ParseServer.LOCK) {
            if (current == null) {
                current = new ParseInstallation();
            }
            return current;
        }
    }

    static void reset() {
        synchronized (ParseServer.LOCK) {
            current = null;
        }
    }
}
