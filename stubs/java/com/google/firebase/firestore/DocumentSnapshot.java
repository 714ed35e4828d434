// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore, not served by any
// registry); see FirebaseFirestore.
package com.google.firebase.firestore;

public class DocumentSnapshot {
    private final boolean exists;

    DocumentSnapshot(boolean exists) {
        this.exists = exists;
    }

    public boolean exists() {
        return exists;
    }
}
