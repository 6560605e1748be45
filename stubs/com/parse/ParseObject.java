// Part of an in-process replacement of the Parse client and server written for this project:
// a row of a class. Local fields plus the changes not yet saved; saving sends them to ParseServer.
package com.parse;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseObject {

    /** Marks a key whose local value replaces the server's on save. */
    static final Object SET = new Object();

    private static final Map<String, Class<? extends ParseObject>> subclasses =
            new HashMap<String, Class<? extends ParseObject>>();

    static {
        subclasses.put("_User", ParseUser.class);
        subclasses.put("_Installation", ParseInstallation.class);
    }

    final String className;
    /** Assigned once by the first save; never replaced by another String. */
    String objectId;
    Date createdAt;
    Date updatedAt;
    /** Local values of the fields. Guarded by ParseServer.LOCK. */
    final Map<String, Object> data = new HashMap<String, Object>();
    /** key -> SET, or the Number to add on the server (increment). */
    final Map<String, Object> ops = new HashMap<String, Object>();

    /** For subclasses: the class name comes from their @ParseClassName. */
    public ParseObject() {
        ParseClassName name = getClass().getAnnotation(ParseClassName.class);
        if (name == null) {
            throw new IllegalStateException(getClass().getName() + " has no @ParseClassName");
        }
        this.className = name.value();
    }

    ParseObject(String className) {
        this.className = className;
    }

    public static void registerSubclass(Class<? extends ParseObject> subclass) {
        ParseClassName name = subclass.getAnnotation(ParseClassName.class);
        if (name == null) {
            throw new IllegalArgumentException(subclass.getName() + " has no @ParseClassName");
        }
        synchronized (subclasses) {
            subclasses.put(name.value(), subclass);
        }
    }

    /** A new object of className, as its registered subclass when there is one. */
    static ParseObject create(String className) {
        Class<? extends ParseObject> c;
        synchronized (subclasses) {
            c = subclasses.get(className);
        }
        if (c == null) {
            return new ParseObject(className);
        }
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + c.getName(), e);
        }
    }

    // ---- fields ----

    public void put(String key, Object value) {
        synchronized (ParseServer.LOCK) {
            data.put(key, value);
            ops.put(key, SET);
        }
    }

    public Object get(String key) {
        synchronized (ParseServer.LOCK) {
            return data.get(key);
        }
    }

    public String getString(String key) {
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public ParseFile getParseFile(String key) {
        Object v = get(key);
        return v instanceof ParseFile ? (ParseFile) v : null;
    }

    public void increment(String key) {
        increment(key, 1);
    }

    public void increment(String key, Number amount) {
        synchronized (ParseServer.LOCK) {
            data.put(key, add(data.get(key), amount));
            Object op = ops.get(key);
            if (op == SET) {
                return; // the local value, already incremented, will be sent as it is
            }
            ops.put(key, op == null ? amount : add(op, amount));
        }
    }

    public String getObjectId() {
        synchronized (ParseServer.LOCK) {
            return objectId;
        }
    }

    public <T extends ParseObject> ParseRelation<T> getRelation(String key) {
        synchronized (ParseServer.LOCK) {
            Object v = data.get(key);
            ParseRelation<T> rel;
            if (v instanceof ParseRelation) {
                @SuppressWarnings("unchecked")
                ParseRelation<T> existing = (ParseRelation<T>) v;
                rel = existing;
            } else {
                rel = new ParseRelation<T>(null);
                data.put(key, rel);
            }
            rel.owner = this;
            rel.key = key;
            return rel;
        }
    }

    // ---- saving and pinning ----

    /** Saves now; there is no callback to call. */
    public void saveInBackground() {
        try {
            ParseServer.save(this);
        } catch (ParseException e) {
            Log.w("ParseObject", "save failed: " + e.getMessage());
        }
    }

    /** Saves now, then reports done on the main thread. */
    public void saveInBackground(final SaveCallback callback) {
        ParseException error = null;
        try {
            ParseServer.save(this);
        } catch (ParseException e) {
            error = e;
        }
        final ParseException err = error;
        ParseServer.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(err);
                }
            }
        });
    }

    /** The server is always reachable in process, so this saves now too. */
    public void saveEventually() {
        saveInBackground();
    }

    public static <T extends ParseObject> void pinAllInBackground(List<T> objects) {
        if (objects == null) {
            return;
        }
        for (T o : new ArrayList<T>(objects)) {
            if (o != null) {
                ParseServer.pin(o);
            }
        }
    }

    // ---- helpers used by ParseServer (callers hold ParseServer.LOCK) ----

    /** Takes the server's values, keeping unsaved local changes on top. */
    void refresh(ParseServer.Snapshot s) {
        Map<String, Object> fresh = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : s.fields.entrySet()) {
            fresh.put(e.getKey(), copyValue(e.getValue(), this, e.getKey()));
        }
        for (Map.Entry<String, Object> op : ops.entrySet()) {
            String key = op.getKey();
            if (op.getValue() == SET) {
                fresh.put(key, data.get(key));
            } else {
                fresh.put(key, add(s.fields.get(key), (Number) op.getValue()));
            }
        }
        // Keep relation objects the app may hold, updating their contents.
        for (Map.Entry<String, Object> e : fresh.entrySet()) {
            Object old = data.get(e.getKey());
            Object now = e.getValue();
            if (old instanceof ParseRelation && now instanceof ParseRelation && old != now) {
                ((ParseRelation<?>) old).copyFrom((ParseRelation<?>) now);
                e.setValue(old);
            }
        }
        data.clear();
        data.putAll(fresh);
        createdAt = s.createdAt;
        updatedAt = s.updatedAt;
    }

    /** Values are shared, except relations, which are copied (owner may be null). */
    static Object copyValue(Object v, ParseObject owner, String key) {
        if (v instanceof ParseRelation) {
            ParseRelation<?> r = (ParseRelation<?>) v;
            ParseRelation<ParseObject> copy = new ParseRelation<ParseObject>(r.targetClass);
            copy.ids.addAll(r.ids);
            copy.owner = owner;
            copy.key = key;
            return copy;
        }
        return v;
    }

    /** a + b, where a missing or non-numeric a counts as 0. */
    static Number add(Object a, Number b) {
        Number x = a instanceof Number ? (Number) a : Integer.valueOf(0);
        if (isIntegral(x) && isIntegral(b)) {
            long sum = x.longValue() + b.longValue();
            if (sum >= Integer.MIN_VALUE && sum <= Integer.MAX_VALUE
                    && !(x instanceof Long) && !(b instanceof Long)) {
                return Integer.valueOf((int) sum);
            }
            return Long.valueOf(sum);
        }
        return Double.valueOf(x.doubleValue() + b.doubleValue());
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }
}
