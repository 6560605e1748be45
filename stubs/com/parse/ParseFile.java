// Part of an in-process replacement of the Parse client and server written for this project:
// a file's bytes; once saved they are served over HTTP on 127.0.0.1 at getUrl().
package com.parse;

public class ParseFile {

    private final String name;
    private final byte[] data;
    private String url;

    public ParseFile(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    /** The http URL of the uploaded bytes, or null before the file is saved. */
    public String getUrl() {
        synchronized (ParseServer.LOCK) {
            return url;
        }
    }

    public byte[] getData() throws ParseException {
        if (data == null) {
            throw new ParseException(ParseException.OTHER_CAUSE, "ParseFile has no data");
        }
        return data;
    }

    public void getDataInBackground(final GetDataCallback callback) {
        byte[] bytes = null;
        ParseException error = null;
        try {
            bytes = getData();
        } catch (ParseException e) {
            error = e;
        }
        final byte[] result = bytes;
        final ParseException err = error;
        ParseServer.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.done(result, err);
            }
        });
    }

    /** Uploads the bytes, then reports 100% and done on the main thread. */
    public void saveInBackground(final SaveCallback saveCallback, final ProgressCallback progressCallback) {
        ParseException error = null;
        try {
            upload();
        } catch (ParseException e) {
            error = e;
        }
        final ParseException err = error;
        ParseServer.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (err == null && progressCallback != null) {
                    progressCallback.done(100);
                }
                if (saveCallback != null) {
                    saveCallback.done(err);
                }
            }
        });
    }

    void upload() throws ParseException {
        synchronized (ParseServer.LOCK) {
            if (url != null) {
                return;
            }
            if (data == null) {
                throw new ParseException(ParseException.OTHER_CAUSE, "ParseFile has no data");
            }
            ParseServer.beforeSave("@File");
            url = ParseServer.putFile(name, data);
        }
    }
}
