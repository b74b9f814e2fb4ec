/*
 * Stand-in for StorageReference of the Firebase Storage SDK (not served): a path inside the local
 * folder of the FirebaseStorage stand-in.
 */
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final FirebaseStorage m_storage;
    private final String m_path;

    StorageReference(FirebaseStorage storage, String path) {
        m_storage = storage;
        m_path = path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    public StorageReference child(String pathString) {
        String child = pathString == null ? "" : pathString.replaceAll("^/+", "");
        return new StorageReference(m_storage, m_path.isEmpty() ? child : m_path + "/" + child);
    }

    /** Copies the object into destination in the background; the listeners tell the outcome. */
    public FileDownloadTask getFile(File destination) {
        return FileDownloadTask.start(new File(m_storage.getFolder(), m_path), destination);
    }
}
