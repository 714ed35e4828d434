// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, not served by any
// registry): a plain stand-in of that server, a store on the device that is empty at first and
// only returns what was written (SharedPreferences "firestore_stand_in" of the running
// application: key "collection/document", value the document's fields as JSON).
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }

    static SharedPreferences store() {
        return ActivityThread.currentApplication()
                .getSharedPreferences("firestore_stand_in", Context.MODE_PRIVATE);
    }
}
