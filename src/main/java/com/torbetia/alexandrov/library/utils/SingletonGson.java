/*
 * Lazily builds one Gson on the first getInstance call; synchronization keeps concurrent first
 * calls from creating two instances.
 */
package com.torbetia.alexandrov.library.utils;

import com.google.gson.Gson;

/**
 * One shared Gson instance; Gson is thread-safe.
 */
public class SingletonGson {

    private static Gson m_instance;

    public static synchronized Gson getInstance() {
        if (m_instance == null) {
            m_instance = new Gson();
        }
        return m_instance;
    }

    private SingletonGson() {
    }
}
