/*
 * Holds the BluetoothDevice of one scan result, fixed at construction and read back with
 * getDevice.
 */
package com.alnotor.tomorrow.ble.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的设备
 */
public class BleDevice {
    private final BluetoothDevice device;

    public BleDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
