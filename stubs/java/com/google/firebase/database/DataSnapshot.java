// Stand-in for com.google.firebase.database.DataSnapshot (Realtime Database, not served by any
// registry): a node's stored text, or nothing.
package com.google.firebase.database;

public class DataSnapshot {
    private final String value;

    DataSnapshot(String value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    /** The stored text, or null when the node is absent; the app stores and reads Strings. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
