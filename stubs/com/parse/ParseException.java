// Part of an in-process replacement of the Parse client and server written for this project:
// the error every Parse call reports, with a numeric code.
package com.parse;

public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int OTHER_CAUSE = -1;
    public static final int CONNECTION_FAILED = 100;
    public static final int OBJECT_NOT_FOUND = 101;
    public static final int SCRIPT_ERROR = 141;

    private final int code;

    public ParseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
