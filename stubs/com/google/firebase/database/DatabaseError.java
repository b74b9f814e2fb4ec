/*
 * Stand-in for DatabaseError of the Firebase Realtime Database SDK (not served). Only the type is
 * needed by the callers' onCancelled; the stand-in never reports an error.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final int m_code;
    private final String m_message;

    DatabaseError(int code, String message) {
        m_code = code;
        m_message = message;
    }

    public int getCode() {
        return m_code;
    }

    public String getMessage() {
        return m_message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + m_message;
    }
}
