// Stand-in for the Firebase Realtime Database SDK's Query: ordering by a child's value, the
// equalTo/startAt/endAt filters and the limits, evaluated on the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private String orderBy;
    private Object start, end;
    private boolean hasStart, hasEnd;
    private int first, last;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderBy = orderBy;
        query.start = start;
        query.end = end;
        query.hasStart = hasStart;
        query.hasEnd = hasEnd;
        query.first = first;
        query.last = last;
        return query;
    }

    /**
     * A second orderByChild just replaces the first here; the SDK throws IllegalArgumentException
     * when an order is already set.
     */
    public Query orderByChild(String child) {
        Query query = copy();
        query.orderBy = child;
        return query;
    }

    /**
     * Calling startAt, endAt or equalTo again overwrites the bound here, and only String bounds
     * exist; the SDK throws when a bound is set twice.
     */
    public Query startAt(String value) {
        Query query = copy();
        query.start = value;
        query.hasStart = true;
        return query;
    }

    public Query endAt(String value) {
        Query query = copy();
        query.end = value;
        query.hasEnd = true;
        return query;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    /**
     * Zero, negative or repeated limits pass unchecked here, with zero meaning no limit; the SDK
     * throws IllegalArgumentException for these.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.first = limit;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.last = limit;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    /** The value this query answers now: the node itself, or its chosen children in order. */
    Object evaluate() {
        Object node = database.read(path);
        if (orderBy == null && !hasStart && !hasEnd && first == 0 && last == 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int byValue = compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                return byValue != 0 ? byValue : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
            }
        });
        List<Map.Entry<String, Object>> chosen = new ArrayList<>();
        for (Map.Entry<String, Object> child : children) {
            Object value = orderValue(child.getValue());
            if (hasStart && compareValues(value, start) < 0) continue;
            if (hasEnd && compareValues(value, end) > 0) continue;
            chosen.add(child);
        }
        if (first > 0 && chosen.size() > first) chosen = chosen.subList(0, first);
        if (last > 0 && chosen.size() > last) chosen = chosen.subList(chosen.size() - last, chosen.size());
        if (chosen.isEmpty()) return null;
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : chosen) result.put(child.getKey(), child.getValue());
        return result;
    }

    private Object orderValue(Object child) {
        if (orderBy == null) return null;
        Object value = child;
        for (String key : FirebaseDatabase.segments(orderBy)) {
            value = value instanceof Map ? ((Map<String, Object>) value).get(key) : null;
        }
        return value;
    }

    /** Firebase's value order: null, false, true, numbers, text, then nodes. */
    private static int compareValues(Object a, Object b) {
        int byKind = Integer.compare(kind(a), kind(b));
        if (byKind != 0) return byKind;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int kind(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
