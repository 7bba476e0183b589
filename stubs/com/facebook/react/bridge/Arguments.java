// Stand-in for React Native's Arguments: makes the maps that cross between JS and a module, here plain Java maps.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    private static class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
        @Override
        public int getInt(String name) {
            return ((Number) get(name)).intValue();
        }

        @Override
        public String getString(String name) {
            return (String) get(name);
        }

        @Override
        public void putString(String key, String value) {
            put(key, value);
        }

        @Override
        public void putInt(String key, int value) {
            put(key, value);
        }
    }
}
