/*
 * Stand-in for DatabaseError of the Firebase Realtime Database SDK (not served). Only the type is
 * needed by the callers' onCancelled; the stand-in never reports an error.
 */
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
