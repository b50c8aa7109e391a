/*
 * Exposes two methods to the React Native JavaScript side that pass app-update requests to the
 * current MainActivity. showUpdateDialog decides whether the dialog appears. It weighs the force
 * flag, the update type and a per-build "ignored" flag kept in the "version_ignore" preferences.
 * startUpdate skips the dialog and begins the download directly. Both return without doing
 * anything when the current activity is not a MainActivity.
 */
package com.alnotor.tomorrow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CustomModule extends ReactContextBaseJavaModule {
    private static final String TAG = "CustomModule";

    public CustomModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript reaches this module under this name through NativeModules, so changing it
        // breaks callers on that side.
        return "CustomModule";
    }

    @ReactMethod
    public void showUpdateDialog(String downloadUrl, String updateInfo, String version, String build, String updateType, boolean force) {
        Log.d(TAG, "showUpdateDialog() called with: downloadUrl = [" + downloadUrl + "], updateInfo = [" + updateInfo + "], version = [" + version + "], build = ["
                + build + "], force = [" + force + "]");

        Activity activity = getCurrentActivity();
        SharedPreferences sharedPreferences = getReactApplicationContext().getSharedPreferences(
                "version_ignore", Context.MODE_PRIVATE);
        // The key is the build string. MainActivity's ignore button writes true under the same key
        // in the same preferences file, so ignoring suppresses only that one build.
        boolean ignoreCurrentVersion = sharedPreferences.getBoolean(build + "", false);

        boolean isShowUpdateDialog = true;
        // When force is true the switch is skipped and the dialog is shown. Otherwise updateType
        // must be non-null, because switching on a null String throws NullPointerException. A
        // value matching no case keeps the default of true.
        if (!force) {
            switch (updateType) {
                case "OPTIONAL":
                    // Only OPTIONAL updates respect the stored ignore flag. COMPLUSIVE shows the
                    // dialog even for an ignored build.
                    isShowUpdateDialog = !ignoreCurrentVersion;
                    break;
                case "REMIND":
                    isShowUpdateDialog = false;
                    break;
                case "COMPLUSIVE":
                    isShowUpdateDialog = true;
                    break;
            }
        }

        // getCurrentActivity returns null when no activity is attached, and instanceof is false
        // for null, so that case also returns quietly.
        if (!isShowUpdateDialog || !(activity instanceof MainActivity)) {
            return;
        }
        ((MainActivity) activity).showUpdateDialog(downloadUrl, updateInfo, version, build);
    }

    @ReactMethod
    public void startUpdate(String downloadUrl) {
        Activity activity = getCurrentActivity();
        if (!(activity instanceof MainActivity)) {
            return;
        }
        ((MainActivity)activity).startUpdate(downloadUrl);
    }
}
