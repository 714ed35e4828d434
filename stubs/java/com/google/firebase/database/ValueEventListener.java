// Stand-in for com.google.firebase.database.ValueEventListener (Realtime Database, not served by
// any registry). The stand-in's store never fails, so onCancelled is never called.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
