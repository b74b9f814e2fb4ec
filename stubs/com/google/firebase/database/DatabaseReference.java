/*
 * Stand-in for DatabaseReference of the Firebase Realtime Database SDK (not served): a path in the
 * in-memory tree of the FirebaseDatabase stand-in. Writes change that tree at once; listeners are
 * answered on the Android main thread, a lasting one first with the current value and then after
 * every change on, above or below its path.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.List;

public class DatabaseReference {
    private static final Gson s_gson = new Gson();

    private final FirebaseDatabase m_database;
    private final List<String> m_path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        m_database = database;
        m_path = path;
    }

    /** The last segment of the path; null for the root. */
    public String getKey() {
        return m_path.isEmpty() ? null : m_path.get(m_path.size() - 1);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(m_database, FirebaseDatabase.append(m_path, pathString));
    }

    /** Stores the value (a String, number, Boolean, Map or model object, as Gson writes it); null removes the node. */
    public void setValue(Object value) {
        // Firebase's setValue and removeValue return a Task<Void>; here they return nothing.
        JsonElement element = value == null ? null : s_gson.toJsonTree(value);
        m_database.write(m_path, element);
    }

    public void removeValue() {
        m_database.write(m_path, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        m_database.addListener(m_path, listener);
        m_database.post(m_path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        m_database.removeListener(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        m_database.post(m_path, listener);
    }
}
