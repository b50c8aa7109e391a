/*
 * Gives React Native one native module, a CustomModule built on the context passed in, and no view
 * managers; MainApplication lists this package after BlePackage.
 */
package com.alnotor.tomorrow;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class CustomPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // singletonList is immutable, so React Native gets a fixed one-entry list.
        return Collections.singletonList(new CustomModule(reactContext));
    }

    @Override
    @Nonnull
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
