// Part of an in-process replacement of the Parse client and server written for this project:
// a many-to-many link kept in the owning object's field as the target class and a set of objectIds.
package com.parse;

import java.util.LinkedHashSet;
import java.util.Set;

public class ParseRelation<T extends ParseObject> {

    ParseObject owner;
    String key;
    String targetClass;
    final Set<String> ids = new LinkedHashSet<String>();

    ParseRelation(String targetClass) {
        this.targetClass = targetClass;
    }

    /** Links object to the owner; saved with the owner. */
    public void add(T object) {
        synchronized (ParseServer.LOCK) {
            String id = object.objectId;
            if (id == null) {
                throw new IllegalArgumentException("Cannot add an unsaved object to a relation");
            }
            if (targetClass != null && !targetClass.equals(object.className)) {
                throw new IllegalArgumentException("Related objects must be of class " + targetClass);
            }
            targetClass = object.className;
            ids.add(id);
            markChanged();
        }
    }

    /** Unlinks object from the owner; saved with the owner. */
    public void remove(T object) {
        synchronized (ParseServer.LOCK) {
            if (object.objectId != null) {
                ids.remove(object.objectId);
            }
            markChanged();
        }
    }

    /** A query on the target class, limited to the objects linked in the owner's saved relation. */
    public ParseQuery<T> getQuery() {
        synchronized (ParseServer.LOCK) {
            String cls = targetClass;
            if (cls == null) {
                ParseServer.Snapshot s = ParseServer.snapshotOf(owner);
                Object saved = s == null ? null : s.fields.get(key);
                if (saved instanceof ParseRelation) {
                    cls = ((ParseRelation<?>) saved).targetClass;
                }
            }
            ParseQuery<T> q = new ParseQuery<T>(cls);
            q.relationOwner = owner;
            q.relationKey = key;
            return q;
        }
    }

    private void markChanged() {
        if (owner != null) {
            owner.data.put(key, this);
            owner.ops.put(key, ParseObject.SET);
        }
    }

    void copyFrom(ParseRelation<?> other) {
        targetClass = other.targetClass;
        ids.clear();
        ids.addAll(other.ids);
    }
}
