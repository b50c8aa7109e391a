// Stand-in for React Native (its bridge and JS engine are native libraries that do not load on a JVM).
package com.facebook.react.bridge;

/** The JS app's promise for one call of a {@link ReactMethod}. */
public interface Promise {
    void resolve(Object value);
}
