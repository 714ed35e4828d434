// Stand-in for com.google.firebase.database.FirebaseDatabase (Realtime Database, not served by any
// registry): a plain stand-in of that server, a store on the device that is empty at first and
// only returns what was written (SharedPreferences "database_stand_in" of the running application:
// key the node's path such as "a/b/c", value the node's text).
package com.google.firebase.database;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    static SharedPreferences store() {
        return ActivityThread.currentApplication()
                .getSharedPreferences("database_stand_in", Context.MODE_PRIVATE);
    }
}
