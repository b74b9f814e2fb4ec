/*
 * Stand-in for ValueEventListener of the Firebase Realtime Database SDK (not served). The
 * stand-in never cancels a read, so onCancelled is not called by it.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
