// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, not served by any
// registry); see FirebaseFirestore. The tasks are complete at once: their listeners run on the
// main looper, as Task's listeners without an executor do.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(FirebaseFirestore.store().contains(path)));
    }

    /** Writes the fields of data over those the document has (the only option used is merge). */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        try {
            JSONObject document = new JSONObject(FirebaseFirestore.store().getString(path, "{}"));
            for (Map.Entry<String, Object> field : data.entrySet())
                document.put(field.getKey(), JSONObject.wrap(field.getValue()));
            FirebaseFirestore.store().edit().putString(path, document.toString()).apply();
            return Tasks.forResult(null);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }
}
