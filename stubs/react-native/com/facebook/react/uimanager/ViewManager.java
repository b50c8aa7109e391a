// Stand-in for React Native (its bridge and JS engine are native libraries that do not load on a JVM).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
