/*
 * Application entry point. It keeps itself in a static field so code without a Context can reach
 * it, and builds the ReactNativeHost with the Ble and custom packages. It also carries the
 * BluetoothLeService reference that other code stores and reads through the setter and getter;
 * nothing here creates or binds the service.
 */
package com.alnotor.tomorrow;

import android.app.Application;

import com.alnotor.tomorrow.ble.BlePackage;
import com.alnotor.tomorrow.ble.service.BluetoothLeService;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Null until onCreate runs, so getInstance gives null if called before the application is
     * created.
     */
    private static MainApplication instance;
    /**
     * Holds whatever was last passed to setBluetoothLeService; null until then.
     */
    private BluetoothLeService bluetoothLeService;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new BlePackage(), new CustomPackage());
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public BluetoothLeService getBluetoothLeService() {
        return bluetoothLeService;
    }

    public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }
}
