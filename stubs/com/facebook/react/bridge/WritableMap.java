// Stand-in for React Native.
package com.facebook.react.bridge;

import java.util.TreeMap;

/**
 * A sorted map, so logged data lists keys alphabetically; the real WritableMap is an interface.
 */
public class WritableMap extends TreeMap<String, String> {
    public void putString(String key, String value) {
        put(key, value);
    }
}
