// Stand-in for com.google.firebase.database.DatabaseReference (Realtime Database, not served by any
// registry); see FirebaseDatabase. Listeners are called on the main looper, as Firebase calls
// them, never from inside addListenerForSingleValueEvent.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Stores the value's text; null deletes the node. */
    public Task<Void> setValue(Object value) {
        if (value == null) FirebaseDatabase.store().edit().remove(path).apply();
        else FirebaseDatabase.store().edit().putString(path, value.toString()).apply();
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(FirebaseDatabase.store().getString(path, null));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
