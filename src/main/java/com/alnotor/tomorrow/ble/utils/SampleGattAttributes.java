/*
 * Shared constants for the lock: the UUIDs of its GATT service and characteristics, and the
 * mutable static key and password. BluetoothLeService reads key on every encrypted write, so the
 * value in the field at write time is the one used. makeGattUpdateIntentFilter builds the filter
 * for a receiver of that service's broadcasts.
 */
package com.alnotor.tomorrow.ble.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import com.alnotor.tomorrow.ble.service.BluetoothLeService;

import java.util.UUID;

public class SampleGattAttributes {
    // 锁的服务与特征
    public static final UUID bltServerUUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    /**
     * The app writes encrypted frames to this characteristic.
     */
    public static final UUID writeCharacteristicUUID = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    /**
     * The lock sends its frames on this characteristic.
     */
    public static final UUID notifyCharacteristicUUID = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /**
     * BluetoothLeService writes ENABLE_NOTIFICATION_VALUE into this descriptor of the notify
     * characteristic to start notifications.
     */
    public static final UUID clientCharacteristicConfigUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // AES 密钥, 连接时由 key 参数写入
    public static byte[] key = new byte[16];
    // 开锁密码
    public static byte[] password = {0x30, 0x30, 0x30, 0x30, 0x30, 0x30};

    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_REAL_DATA);
        // Adapter state changes are added too, so the same receiver also hears Bluetooth being
        // turned on or off.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }
}
