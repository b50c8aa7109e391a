/*
 * Starts MainActivity under Robolectric and checks that its content is the gesture-handler root
 * view. It then checks that the React context held by MainApplication's host serves both native
 * modules under their names and reports this activity as current.
 */
package com.alnotor.tomorrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.alnotor.tomorrow.ble.BleModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the host starts MainApplication and MainActivity; React Native gets both modules from the app. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityShowsTheRootViewAndTheModulesSeeIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of android.R.id.content is the view the activity passed to setContentView.
        assertTrue(content.getChildAt(0) instanceof RNGestureHandlerEnabledRootView);

        // getInstance is set here because Robolectric has run MainApplication.onCreate before the
        // activity starts.
        ReactApplicationContext reactContext = MainApplication.getInstance().getReactNativeHost().getReactContext();
        assertEquals("Ble", reactContext.getNativeModule(BleModule.class).getName());
        assertEquals("CustomModule", reactContext.getNativeModule(CustomModule.class).getName());
        // setupActivity drives the activity through onResume, so by now it has been registered as
        // the current activity.
        assertSame(activity, reactContext.getCurrentActivity());
    }
}
