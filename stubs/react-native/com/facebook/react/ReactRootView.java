// Stand-in for React Native (its bridge and JS engine are native libraries that do not load on a JVM).
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context) {
        super(context);
    }
}
