// Part of an in-process replacement of the Parse client and server written for this project:
// a query on one class, run by ParseServer on the saved objects or, after fromLocalDatastore(),
// on the pinned ones.
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {

    /** As in Parse: a query without setLimit returns at most 100 objects. */
    static final int DEFAULT_LIMIT = 100;

    /** May be null for a relation query whose target class is found when it runs. */
    String className;
    /** key -> operator ("eq", "contains", "in", "nin") -> operand. */
    private final Map<String, Map<String, Object>> where = new LinkedHashMap<String, Map<String, Object>>();
    String orderKey;
    int limit = DEFAULT_LIMIT;
    int skip = 0;
    boolean local;
    ParseObject relationOwner;
    String relationKey;

    public ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<T>(className);
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        synchronized (ParseServer.LOCK) {
            Map<String, Object> ops = new LinkedHashMap<String, Object>();
            ops.put("eq", value);
            where.put(key, ops);
        }
        return this;
    }

    /** Matches String values that contain substring. */
    public ParseQuery<T> whereContains(String key, String substring) {
        addOp(key, "contains", substring);
        return this;
    }

    public ParseQuery<T> whereContainedIn(String key, Collection<? extends Object> values) {
        addOp(key, "in", new ArrayList<Object>(values));
        return this;
    }

    public ParseQuery<T> whereNotContainedIn(String key, Collection<? extends Object> values) {
        addOp(key, "nin", new ArrayList<Object>(values));
        return this;
    }

    public ParseQuery<T> orderByDescending(String key) {
        synchronized (ParseServer.LOCK) {
            orderKey = key;
        }
        return this;
    }

    public ParseQuery<T> fromLocalDatastore() {
        synchronized (ParseServer.LOCK) {
            local = true;
        }
        return this;
    }

    public ParseQuery<T> setLimit(int newLimit) {
        synchronized (ParseServer.LOCK) {
            limit = newLimit;
        }
        return this;
    }

    /**
     * Package-private and returning nothing here, whereas Parse's ParseQuery.setSkip is public and
     * returns the query so calls can be chained.
     */
    void setSkip(int newSkip) {
        synchronized (ParseServer.LOCK) {
            skip = newSkip;
        }
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        if (local && !Parse.isLocalDatastoreEnabled()) {
            throw new IllegalStateException("Call Parse.enableLocalDatastore before querying it");
        }
        // Runs the query at once on the caller's thread, inside ParseServer.find under
        // ParseServer.LOCK, unlike the Parse SDK, whose find sends a request to the Parse server
        // and blocks until the reply arrives.
        return (List<T>) (List<?>) ParseServer.find(this);
    }

    private void addOp(String key, String op, Object operand) {
        synchronized (ParseServer.LOCK) {
            Map<String, Object> ops = where.get(key);
            if (ops == null || ops.containsKey("eq")) {
                ops = new LinkedHashMap<String, Object>();
                where.put(key, ops);
            }
            ops.put(op, operand);
        }
    }

    /** Whether the row passes every constraint (caller holds ParseServer.LOCK). */
    boolean matches(ParseServer.Snapshot row) {
        for (Map.Entry<String, Map<String, Object>> e : where.entrySet()) {
            Object actual = row.value(e.getKey());
            for (Map.Entry<String, Object> c : e.getValue().entrySet()) {
                String op = c.getKey();
                Object operand = c.getValue();
                boolean ok;
                if ("eq".equals(op)) {
                    ok = ParseServer.valuesEqual(actual, operand);
                } else if ("contains".equals(op)) {
                    ok = actual instanceof String && operand != null
                            && ((String) actual).contains((String) operand);
                } else {
                    boolean in = false;
                    for (Object o : (Collection<?>) operand) {
                        if (ParseServer.valuesEqual(actual, o)) {
                            in = true;
                            break;
                        }
                    }
                    ok = "in".equals(op) ? in : !in;
                }
                if (!ok) {
                    return false;
                }
            }
        }
        return true;
    }
}
