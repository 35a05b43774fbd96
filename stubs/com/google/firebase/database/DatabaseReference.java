// Stand-in for the Firebase Realtime Database SDK's DatabaseReference: a path in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    public String getKey() {
        List<String> keys = FirebaseDatabase.segments(path);
        return keys.isEmpty() ? null : keys.get(keys.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return database.write(path, value);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return database.update(path, update);
    }

    public Task<Void> removeValue() {
        return database.write(path, null);
    }

    /** All data is local: there is nothing to keep in sync. */
    public void keepSynced(boolean keepSynced) {
    }
}
