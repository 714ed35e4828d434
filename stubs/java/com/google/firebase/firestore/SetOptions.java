// Stand-in for com.google.firebase.firestore.SetOptions (Cloud Firestore, not served by any
// registry): merge() is the only option the app uses, and DocumentReference.set always merges.
package com.google.firebase.firestore;

public class SetOptions {
    private static final SetOptions MERGE = new SetOptions();

    public static SetOptions merge() {
        return MERGE;
    }
}
