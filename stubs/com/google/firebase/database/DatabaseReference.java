// Stand-in for the Firebase Realtime Database's reference: a path in the in-memory FirebaseDatabase.
package com.google.firebase.database;

import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference {

    private static final AtomicLong pushCount = new AtomicLong();

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = String.join("/", FirebaseDatabase.keys(path));
    }

    public DatabaseReference child(@NonNull String pathString) {
        // Firebase refuses paths with . # $ [ ]; no check here.
        return new DatabaseReference(database, path + "/" + pathString);
    }

    /** A child with a new key, unique in this process and in the order the keys were made. */
    public DatabaseReference push() {
        return child(String.format("-%011x%08x", System.currentTimeMillis(), pushCount.incrementAndGet()));
    }

    public String getKey() {
        List<String> keys = FirebaseDatabase.keys(path);
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    public void setValue(Object value) {
        // Applies synchronously and returns no Task, unlike Firebase.
        database.setValue(path, value);
    }

    public ChildEventListener addChildEventListener(@NonNull ChildEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(@NonNull ChildEventListener listener) {
        database.removeListener(path, listener);
    }
}
