/*
 * Stand-in for DataSnapshot of the Firebase Realtime Database SDK (not served): an immutable copy
 * of one node of the stand-in's JSON tree. getValue(Class) fills model classes, Strings and boxed
 * primitives through Gson; children come in Firebase key order (integer keys first, by value,
 * then the others lexicographically).
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataSnapshot {
    private static final Gson s_gson = new Gson();

    private final DatabaseReference m_reference;
    private final JsonElement m_value;

    DataSnapshot(DatabaseReference reference, JsonElement value) {
        m_reference = reference;
        m_value = value;
    }

    public String getKey() {
        return m_reference.getKey();
    }

    public DatabaseReference getRef() {
        return m_reference;
    }

    public boolean hasChildren() {
        return m_value != null && m_value.isJsonObject() && m_value.getAsJsonObject().size() > 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (m_value != null && m_value.isJsonObject()) {
            JsonObject object = m_value.getAsJsonObject();
            List<String> keys = new ArrayList<>(object.keySet());
            Collections.sort(keys, KEY_ORDER);
            for (String key : keys)
                children.add(new DataSnapshot(m_reference.child(key), object.get(key)));
        }
        return children;
    }

    /** The value as the given class; null when the node does not exist. */
    public <T> T getValue(Class<T> valueType) {
        if (m_value == null)
            return null;
        // Gson fills fields directly and ignores setters and Firebase's PropertyName and Exclude
        // annotations, which the real SDK's mapper honors.
        return s_gson.fromJson(m_value, valueType);
    }

    private static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null)
                return ia.compareTo(ib);
            if (ia != null)
                return -1;
            if (ib != null)
                return 1;
            return a.compareTo(b);
        }

        private Integer asInt(String key) {
            try {
                return Integer.valueOf(key);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };
}
