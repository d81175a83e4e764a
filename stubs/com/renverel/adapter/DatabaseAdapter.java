/*
 * Stand-in for the player's data store: keeps objects by key for the run.
 */
package com.renverel.adapter;

import java.util.HashMap;
import java.util.Map;

public class DatabaseAdapter {
    private static final Map<String, Object> store = new HashMap<String, Object>();

    public static synchronized Object readObject(String key) {
        return store.get(key);
    }

    public static synchronized boolean writeObject(Object value, String key) {
        store.put(key, value);
        return true;
    }
}
