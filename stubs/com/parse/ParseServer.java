// Part of an in-process replacement of the Parse client and server written for this project:
// the "server" side. It keeps the saved objects (one snapshot per objectId), the client's identity
// map and pins, the uploaded files (served over HTTP on 127.0.0.1) and the cloud functions.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class ParseServer {

    /** Guards every object's data and all server state. */
    static final Object LOCK = new Object();

    /** One saved row: what the server holds for an objectId. */
    static final class Snapshot {
        final String className;
        final String objectId;
        final Date createdAt;
        Date updatedAt;
        final Map<String, Object> fields;
        /** Set only for rows built from a pinned local object. */
        final ParseObject instance;

        Snapshot(String className, String objectId, Date createdAt, Date updatedAt,
                Map<String, Object> fields, ParseObject instance) {
            this.className = className;
            this.objectId = objectId;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.fields = fields;
            this.instance = instance;
        }

        Object value(String key) {
            if ("objectId".equals(key)) {
                return objectId;
            }
            if ("createdAt".equals(key)) {
                return createdAt;
            }
            if ("updatedAt".equals(key)) {
                return updatedAt;
            }
            return fields.get(key);
        }
    }

    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    /** className -> objectId -> snapshot, in order of creation. */
    private static final Map<String, Map<String, Snapshot>> store = new HashMap<String, Map<String, Snapshot>>();
    /** className:objectId -> the one client instance for that id. */
    private static final Map<String, ParseObject> instances = new HashMap<String, ParseObject>();
    /** Objects pinned to the local datastore. */
    private static final Set<ParseObject> pinned = new LinkedHashSet<ParseObject>();
    /** URL path -> bytes of uploaded files. */
    private static final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private static final Map<String, ParseCloud.Function> functions = new HashMap<String, ParseCloud.Function>();
    private static HttpServer fileServer;

    private ParseServer() {
    }

    /** Forgets every object, pin, file and test-defined cloud function; defines the backend's own. */
    static void reset() {
        synchronized (LOCK) {
            store.clear();
            instances.clear();
            pinned.clear();
            files.clear();
            functions.clear();
            CloudCode.defineAll();
        }
    }

    static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static String newId() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    private static Map<String, Snapshot> table(String className) {
        Map<String, Snapshot> t = store.get(className);
        if (t == null) {
            t = new LinkedHashMap<String, Snapshot>();
            store.put(className, t);
        }
        return t;
    }

    /** The saved rows of className, in order of creation. */
    static List<Snapshot> rows(String className) {
        synchronized (LOCK) {
            Map<String, Snapshot> t = store.get(className);
            return t == null ? new ArrayList<Snapshot>() : new ArrayList<Snapshot>(t.values());
        }
    }

    static Snapshot snapshotOf(ParseObject obj) {
        if (obj == null || obj.objectId == null) {
            return null;
        }
        Map<String, Snapshot> t = store.get(obj.className);
        return t == null ? null : t.get(obj.objectId);
    }

    // ---- saving ----

    /** Saves obj: assigns id and createdAt the first time, applies its pending changes. */
    static void save(ParseObject obj) throws ParseException {
        synchronized (LOCK) {
            // The trigger is looked up by class name and called with null, so it never sees the
            // object being saved, unlike Parse Server, whose beforeSave handler receives the
            // object in its request and can change it before it is stored.
            beforeSave(obj.className);
            for (Object v : obj.data.values()) {
                if (v instanceof ParseFile) {
                    ((ParseFile) v).upload();
                }
            }
            Date now = new Date();
            Map<String, Snapshot> t = table(obj.className);
            Snapshot s = null;
            if (obj.objectId == null) {
                String id;
                do {
                    id = newId();
                } while (t.containsKey(id));
                obj.objectId = id;
                obj.createdAt = now;
            } else {
                s = t.get(obj.objectId);
            }
            if (s == null) {
                // First save, or an object kept from before the server was reset.
                Date created = obj.createdAt != null ? obj.createdAt : now;
                s = new Snapshot(obj.className, obj.objectId, created, now,
                        new HashMap<String, Object>(), null);
                t.put(obj.objectId, s);
                // Nothing of this object is on the server yet: send every field.
                for (String key : obj.data.keySet()) {
                    if (!obj.ops.containsKey(key)) {
                        obj.ops.put(key, ParseObject.SET);
                    }
                }
            }
            for (Map.Entry<String, Object> op : obj.ops.entrySet()) {
                String key = op.getKey();
                if (op.getValue() == ParseObject.SET) {
                    s.fields.put(key, ParseObject.copyValue(obj.data.get(key), null, key));
                } else {
                    s.fields.put(key, ParseObject.add(s.fields.get(key), (Number) op.getValue()));
                }
            }
            s.updatedAt = now;
            obj.ops.clear();
            instances.put(obj.className + ":" + obj.objectId, obj);
            obj.refresh(s);
        }
    }

    // ---- pins ----

    static void pin(ParseObject obj) {
        synchronized (LOCK) {
            pinned.add(obj);
        }
    }

    // ---- queries ----

    /** The instance for a server row, created (as the registered subclass) when none exists. */
    private static ParseObject instanceFor(Snapshot s) {
        String k = s.className + ":" + s.objectId;
        ParseObject obj = instances.get(k);
        if (obj == null) {
            obj = ParseObject.create(s.className);
            obj.objectId = s.objectId;
            instances.put(k, obj);
        }
        obj.refresh(s);
        return obj;
    }

    /** Users whose saved authData names this Facebook id. */
    static ParseUser findFacebookUser(String facebookId) {
        synchronized (LOCK) {
            Map<String, Snapshot> t = store.get("_User");
            if (t == null || facebookId == null) {
                return null;
            }
            for (Snapshot s : t.values()) {
                Object auth = s.fields.get("authData");
                if (auth instanceof Map) {
                    Object fb = ((Map<?, ?>) auth).get("facebook");
                    if (fb instanceof Map && facebookId.equals(((Map<?, ?>) fb).get("id"))) {
                        return (ParseUser) instanceFor(s);
                    }
                }
            }
            return null;
        }
    }

    static List<ParseObject> find(ParseQuery<?> q) throws ParseException {
        synchronized (LOCK) {
            String className = q.className;
            Collection<String> relationIds = null;
            if (q.relationOwner != null) {
                ParseRelation<?> rel = null;
                if (q.local) {
                    Object v = q.relationOwner.data.get(q.relationKey);
                    rel = v instanceof ParseRelation ? (ParseRelation<?>) v : null;
                } else {
                    Snapshot owner = snapshotOf(q.relationOwner);
                    Object v = owner == null ? null : owner.fields.get(q.relationKey);
                    rel = v instanceof ParseRelation ? (ParseRelation<?>) v : null;
                }
                relationIds = rel == null ? Collections.<String>emptySet() : rel.ids;
                if (className == null && rel != null) {
                    className = rel.targetClass;
                }
            }
            List<ParseObject> result = new ArrayList<ParseObject>();
            if (className == null) {
                return result;
            }
            ParseCloud.Function trigger = functions.get("beforeFind:" + className);
            if (trigger != null && !q.local) {
                // Called with null, so the trigger gets no query to inspect or change, unlike
                // Parse Server, whose beforeFind handler receives the query in its request;
                // queries on the local datastore skip the trigger entirely.
                trigger.call(null);
            }

            List<Snapshot> rows = new ArrayList<Snapshot>();
            if (q.local) {
                for (ParseObject p : pinned) {
                    if (className.equals(p.className)) {
                        rows.add(new Snapshot(p.className, p.objectId, p.createdAt, p.updatedAt,
                                p.data, p));
                    }
                }
            } else {
                rows.addAll(rows(className));
            }

            List<Snapshot> matching = new ArrayList<Snapshot>();
            // Every row of the class is tested against the constraints with no ACL or class-level
            // permission filtering, unlike Parse Server, which leaves out rows the current user is
            // not allowed to read.
            for (Snapshot row : rows) {
                if (relationIds != null && (row.objectId == null || !relationIds.contains(row.objectId))) {
                    continue;
                }
                if (q.matches(row)) {
                    matching.add(row);
                }
            }
            if (q.orderKey != null) {
                final String key = q.orderKey;
                Collections.sort(matching, new Comparator<Snapshot>() {
                    @Override
                    public int compare(Snapshot a, Snapshot b) {
                        Object va = a.value(key);
                        Object vb = b.value(key);
                        if (va == null && vb == null) {
                            return 0;
                        }
                        if (va == null) {
                            return 1;
                        }
                        if (vb == null) {
                            return -1;
                        }
                        return -compareValues(va, vb);
                    }
                });
            }
            int end = q.limit < 0 ? matching.size() : Math.min(matching.size(), q.skip + q.limit);
            for (int i = q.skip; i < end; i++) {
                Snapshot row = matching.get(i);
                result.add(row.instance != null ? row.instance : instanceFor(row));
            }
            return result;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable) {
            try {
                return ((Comparable) a).compareTo(b);
            } catch (ClassCastException e) {
                return 0;
            }
        }
        return 0;
    }

    static boolean valuesEqual(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof ParseObject && b instanceof ParseObject) {
            ParseObject pa = (ParseObject) a;
            ParseObject pb = (ParseObject) b;
            return pa.objectId != null && pa.className.equals(pb.className)
                    && pa.objectId.equals(pb.objectId);
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a.equals(b);
    }

    // ---- files ----

    /** Stores the bytes and returns the URL they are served at. */
    static String putFile(String name, byte[] bytes) throws ParseException {
        synchronized (LOCK) {
            int port = startFileServer();
            String safeName = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
            String path = "/files/" + newId() + "-" + safeName;
            files.put(path, bytes);
            // The URL points at an HTTP server on the loopback address inside this process, which
            // serves the bytes from memory until reset clears them, unlike Parse, whose file URLs
            // point at the server's file storage.
            return "http://127.0.0.1:" + port + path;
        }
    }

    private static int startFileServer() throws ParseException {
        if (fileServer == null) {
            try {
                HttpServer server = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange ex) throws IOException {
                        byte[] body;
                        synchronized (LOCK) {
                            body = files.get(ex.getRequestURI().getPath());
                        }
                        try {
                            if (body == null) {
                                ex.sendResponseHeaders(404, -1);
                                return;
                            }
                            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                            if ("HEAD".equals(ex.getRequestMethod())) {
                                ex.sendResponseHeaders(200, -1);
                                return;
                            }
                            ex.sendResponseHeaders(200, body.length);
                            OutputStream out = ex.getResponseBody();
                            out.write(body);
                            out.close();
                        } finally {
                            ex.close();
                        }
                    }
                });
                server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "parse-file-server");
                        t.setDaemon(true);
                        return t;
                    }
                }));
                // The dispatcher thread inherits daemon status from the thread that starts it.
                final HttpServer toStart = server;
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        toStart.start();
                    }
                });
                starter.setDaemon(true);
                starter.start();
                starter.join();
                fileServer = server;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ParseException(ParseException.CONNECTION_FAILED, "file server interrupted");
            } catch (IOException e) {
                ParseException pe = new ParseException(ParseException.CONNECTION_FAILED,
                        "file server: " + e.getMessage());
                pe.initCause(e);
                throw pe;
            }
        }
        return fileServer.getAddress().getPort();
    }

    // ---- cloud code ----

    static void define(String name, ParseCloud.Function f) {
        synchronized (LOCK) {
            functions.put(name, f);
        }
    }

    static ParseCloud.Function function(String name) {
        synchronized (LOCK) {
            return functions.get(name);
        }
    }

    /** Runs the beforeSave trigger of className ("@File" for files) when one is defined. */
    static void beforeSave(String className) throws ParseException {
        ParseCloud.Function trigger = function("beforeSave:" + className);
        if (trigger != null) {
            trigger.call(null);
        }
    }
}
