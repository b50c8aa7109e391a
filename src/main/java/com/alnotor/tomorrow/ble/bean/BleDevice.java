package com.alnotor.tomorrow.ble.bean;

import android.bluetooth.BluetoothDevice;

/**
 * 扫描到的设备
 */
public class BleDevice {
    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final int rssi;

    public BleDevice(BluetoothDevice device, byte[] scanRecord, int rssi) {
        this.device = device;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
