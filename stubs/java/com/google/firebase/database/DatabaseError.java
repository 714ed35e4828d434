// Stand-in for com.google.firebase.database.DatabaseError (Realtime Database, not served by any
// registry): what ValueEventListener.onCancelled receives.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
