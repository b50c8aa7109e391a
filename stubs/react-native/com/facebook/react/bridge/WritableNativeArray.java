// Stand-in for React Native (its bridge and JS engine are native libraries that do not load on a JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A plain list here. */
public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushString(String value) {
        add(value);
    }
}
