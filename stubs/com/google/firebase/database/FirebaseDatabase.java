// Stand-in for the Firebase Realtime Database (a hosted service, not reachable here): a small
// working in-memory database, one per FirebaseApp, holding a tree of values and telling child
// event listeners what each write changes under the node they listen on.
package com.google.firebase.database;

import android.support.annotation.NonNull;

import com.google.firebase.FirebaseApp;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final Map<FirebaseApp, FirebaseDatabase> instances = Collections.synchronizedMap(new IdentityHashMap<>());

    private final URI databaseUrl;
    /** The whole tree: a leaf value, a TreeMap of children, or null when empty. Never changed in place. */
    private Object root;
    private final Map<String, List<ChildEventListener>> listeners = new HashMap<>();

    private FirebaseDatabase(String databaseUrl) {
        this.databaseUrl = URI.create(databaseUrl);
    }

    public static FirebaseDatabase getInstance(@NonNull FirebaseApp app) {
        return instances.computeIfAbsent(app, a -> new FirebaseDatabase(a.getOptions().getDatabaseUrl()));
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The URL's path under the root; a URL of another database is refused. */
    public DatabaseReference getReferenceFromUrl(@NonNull String url) {
        URI uri = URI.create(url);
        if (!Objects.equals(uri.getScheme(), databaseUrl.getScheme()) || !Objects.equals(uri.getHost(), databaseUrl.getHost())) {
            throw new IllegalArgumentException("URL " + url + " does not belong to the database " + databaseUrl);
        }
        return getReference().child(uri.getPath() == null ? "" : uri.getPath());
    }

    /**
     * Forbidden key characters such as '.', '#', '$', '[' and ']' pass here; Firebase rejects
     * them.
     */
    static List<String> keys(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    static Object get(Object node, List<String> keys) {
        for (String key : keys) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** A copy of node with value at keys[i..]; null removes it, and a node left empty goes too. */
    private static Object with(Object node, List<String> keys, int i, Object value) {
        if (i == keys.size()) {
            return value;
        }
        // Keys sort as plain strings here, so "10" precedes "2"; Firebase orders integer-like keys
        // numerically first.
        TreeMap<String, Object> children = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = with(children.get(keys.get(i)), keys, i + 1, value);
        if (child == null) {
            children.remove(keys.get(i));
        } else {
            children.put(keys.get(i), child);
        }
        return children.isEmpty() ? null : children;
    }

    /** Maps become trees of children; null entries and empty maps hold nothing. */
    private static Object normalize(Object value) {
        // Lists and other objects stay leaf values here; Firebase turns lists into index-keyed
        // children and objects into fields.
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> children = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(entry.getValue());
            if (child != null) {
                children.put(String.valueOf(entry.getKey()), child);
            }
        }
        return children.isEmpty() ? null : children;
    }

    /**
     * Listeners run synchronously inside this write and lock; Firebase delivers child events
     * asynchronously on the main thread.
     */
    synchronized void setValue(String path, Object value) {
        Object before = root;
        root = with(root, keys(path), 0, normalize(value));
        for (Map.Entry<String, List<ChildEventListener>> entry : new ArrayList<>(listeners.entrySet())) {
            List<String> node = keys(entry.getKey());
            TreeMap<String, Object> old = children(get(before, node));
            TreeMap<String, Object> now = children(get(root, node));
            for (ChildEventListener listener : new ArrayList<>(entry.getValue())) {
                for (Map.Entry<String, Object> child : old.entrySet()) {
                    if (!now.containsKey(child.getKey())) {
                        listener.onChildRemoved(new DataSnapshot(child.getKey(), child.getValue()));
                    }
                }
                for (Map.Entry<String, Object> child : now.entrySet()) {
                    String previousKey = now.lowerKey(child.getKey());
                    DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    if (!old.containsKey(child.getKey())) {
                        listener.onChildAdded(snapshot, previousKey);
                    } else if (!old.get(child.getKey()).equals(child.getValue())) {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                }
            }
        }
    }

    private static TreeMap<String, Object> children(Object node) {
        return node instanceof Map ? (TreeMap<String, Object>) node : new TreeMap<>();
    }

    /**
     * Existing children are reported at once on this thread; Firebase sends these initial events
     * asynchronously.
     */
    synchronized void addListener(String path, ChildEventListener listener) {
        listeners.computeIfAbsent(path, p -> new ArrayList<>()).add(listener);
        TreeMap<String, Object> now = children(get(root, keys(path)));
        for (Map.Entry<String, Object> child : now.entrySet()) {
            listener.onChildAdded(new DataSnapshot(child.getKey(), child.getValue()), now.lowerKey(child.getKey()));
        }
    }

    synchronized void removeListener(String path, ChildEventListener listener) {
        List<ChildEventListener> list = listeners.get(path);
        if (list != null && list.remove(listener) && list.isEmpty()) {
            listeners.remove(path);
        }
    }
}
