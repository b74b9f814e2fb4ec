/*
 * Stand-in for FirebaseDatabase of the Firebase Realtime Database SDK, which is not served from a
 * public registry. The database is an in-memory JSON tree loaded once from the file named by the
 * system property "firebase.database" (default stubs/firebase/database.json in the working
 * directory); a missing or broken file gives an empty tree. Changes stay in memory. The special
 * node ".info/connected" is always true. Listeners are answered on the Android main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseDatabase {
    private static final String PROPERTY_FILE = "firebase.database";
    private static final String DEFAULT_FILE = "stubs/firebase/database.json";

    private static final String INFO_KEY = ".info";

    private static FirebaseDatabase s_instance;

    private final JsonObject m_root;
    /**
     * Only "connected" exists under .info here; Firebase also offers .info/serverTimeOffset, which
     * reads as null in this stub.
     */
    private final JsonObject m_info = new JsonObject();
    private final List<Registration> m_listeners = new ArrayList<>();

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private FirebaseDatabase(JsonObject root) {
        m_root = root;
        m_info.addProperty("connected", true);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (s_instance == null)
            s_instance = new FirebaseDatabase(load(System.getProperty(PROPERTY_FILE, DEFAULT_FILE)));
        return s_instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, splitPath(path));
    }

    private static JsonObject load(String fileName) {
        File file = new File(fileName);
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"))) {
                JsonElement element = JsonParser.parseReader(reader);
                if (element != null && element.isJsonObject())
                    return element.getAsJsonObject();
                System.err.println("FirebaseDatabase stand-in: " + fileName + " holds no JSON object");
            } catch (Exception e) {
                System.err.println("FirebaseDatabase stand-in: cannot read " + fileName + ": " + e);
            }
        } else {
            System.err.println("FirebaseDatabase stand-in: no file " + file.getAbsolutePath() + ", starting empty");
        }
        return new JsonObject();
    }

    /** Splits "a/b/c" into its non-empty segments. */
    static List<String> splitPath(String path) {
        List<String> segments = new ArrayList<>();
        if (path != null) {
            for (String segment : path.split("/")) {
                if (!segment.isEmpty())
                    segments.add(segment);
            }
        }
        return Collections.unmodifiableList(segments);
    }

    // tree access

    /** Returns a copy of the value at the path, or null when nothing is stored there. */
    synchronized JsonElement read(List<String> path) {
        JsonElement node = m_root;
        int start = 0;
        if (!path.isEmpty() && INFO_KEY.equals(path.get(0))) {
            node = m_info;
            start = 1;
        }
        for (int i = start; i < path.size() && node != null; i++)
            node = node.isJsonObject() ? node.getAsJsonObject().get(path.get(i)) : null;
        return node == null || node.isJsonNull() ? null : node.deepCopy();
    }

    /**
     * Writes the value at the path, creating the parents it needs; null removes the node, and
     * parents left empty by it disappear as in Firebase. Listeners on the path, above or below
     * it are told afterwards.
     */
    void write(List<String> path, JsonElement value) {
        // Firebase throws its DatabaseException for this; this stub throws
        // IllegalArgumentException.
        if (!path.isEmpty() && INFO_KEY.equals(path.get(0)))
            throw new IllegalArgumentException("Invalid write location: " + path);

        List<Registration> affected = new ArrayList<>();
        synchronized (this) {
            boolean remove = value == null || value.isJsonNull()
                    || (value.isJsonObject() && value.getAsJsonObject().size() == 0);
            if (path.isEmpty()) {
                for (String key : new ArrayList<>(m_root.keySet()))
                    m_root.remove(key);
                // A string, number or boolean written at the root leaves the tree empty here;
                // Firebase stores it as the root value.
                if (!remove && value.isJsonObject()) {
                    for (String key : value.getAsJsonObject().keySet())
                        m_root.add(key, value.getAsJsonObject().get(key).deepCopy());
                }
            } else if (remove) {
                removeNode(m_root, path, 0);
            } else {
                JsonObject parent = m_root;
                for (int i = 0; i < path.size() - 1; i++) {
                    JsonElement child = parent.get(path.get(i));
                    if (child == null || !child.isJsonObject()) {
                        child = new JsonObject();
                        parent.add(path.get(i), child);
                    }
                    parent = child.getAsJsonObject();
                }
                parent.add(path.get(path.size() - 1), value.deepCopy());
            }

            // Every listener on a related path is answered, even when its value did not change;
            // Firebase raises an event only on a change.
            for (Registration registration : m_listeners) {
                if (isPrefix(registration.path, path) || isPrefix(path, registration.path))
                    affected.add(registration);
            }
        }
        for (Registration registration : affected)
            post(registration.path, registration.listener);
    }

    /** Removes the node below parent; returns true when parent is left empty. */
    private static boolean removeNode(JsonObject parent, List<String> path, int index) {
        String key = path.get(index);
        if (index == path.size() - 1) {
            parent.remove(key);
        } else {
            JsonElement child = parent.get(key);
            if (child != null && child.isJsonObject() && removeNode(child.getAsJsonObject(), path, index + 1))
                parent.remove(key);
        }
        return parent.size() == 0;
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && prefix.equals(path.subList(0, prefix.size()));
    }

    // listeners

    synchronized void addListener(List<String> path, ValueEventListener listener) {
        m_listeners.add(new Registration(path, listener));
    }

    synchronized void removeListener(final ValueEventListener listener) {
        m_listeners.removeIf(registration -> registration.listener == listener);
    }

    /** Answers the listener with the value at the path, on the main thread. */
    void post(List<String> path, final ValueEventListener listener) {
        final DatabaseReference reference = new DatabaseReference(this, path);
        final JsonElement value = read(path);
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(reference, value));
            }
        });
    }

    private static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    static List<String> append(List<String> path, String child) {
        List<String> result = new ArrayList<>(path);
        result.addAll(splitPath(child));
        return Collections.unmodifiableList(result);
    }
}
