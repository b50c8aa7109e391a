// Stand-in for React Native (its bridge and JS engine are native libraries that do not load on a JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.List;

/** The application context that the native modules share, with the current activity. */
public class ReactApplicationContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : nativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
