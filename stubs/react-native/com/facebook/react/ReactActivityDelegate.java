// Stand-in for React Native (its bridge and JS engine are native libraries that do not load on a JVM).
package com.facebook.react;

import android.app.Activity;

/** The JS component's name is not used here: no JS runs. */
public class ReactActivityDelegate {
    private final Activity activity;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity);
    }
}
