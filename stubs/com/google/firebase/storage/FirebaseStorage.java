/*
 * Stand-in for FirebaseStorage of the Firebase Storage SDK, which is not served from a public
 * registry. The bucket is a local folder: the system property "firebase.storage" names it
 * (default stubs/firebase/storage in the working directory).
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final String PROPERTY_FOLDER = "firebase.storage";
    private static final String DEFAULT_FOLDER = "stubs/firebase/storage";

    private static FirebaseStorage s_instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (s_instance == null)
            s_instance = new FirebaseStorage();
        return s_instance;
    }

    /** Kept for the callers; a local copy is never retried. */
    public void setMaxDownloadRetryTimeMillis(long maxDownloadRetryTimeMillis) {
    }

    /** A reference to the object at the path, e.g. "db/file_db.json", inside the folder. */
    public StorageReference getReference(String path) {
        return new StorageReference(this, path);
    }

    File getFolder() {
        return new File(System.getProperty(PROPERTY_FOLDER, DEFAULT_FOLDER));
    }
}
