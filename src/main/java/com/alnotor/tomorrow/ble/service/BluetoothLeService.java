/*
 * Runs one GATT connection to the lock and reports its progress to the rest of the app as
 * broadcasts. A caller binds through LocalBinder, calls initBluetooth, then connect. The callback
 * then broadcasts CONNECTED, starts service discovery, keeps the write characteristic and enables
 * notifications. SERVICES_DISCOVERED is broadcast only once the descriptor write returns. After
 * that, writeCharacteristic encrypts each frame with the shared SampleGattAttributes.key, and each
 * notification is broadcast as hex in the "data" extra without being decrypted; Decrypt is the
 * static counterpart for reading it. mBluetoothGatt and mWriteCharacteristic carry the connection
 * between these calls.
 */
package com.alnotor.tomorrow.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alnotor.tomorrow.ble.utils.HexUtils;
import com.alnotor.tomorrow.ble.utils.SampleGattAttributes;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 蓝牙锁的 GATT 连接: 连接、开启通知、加密写入, 并把锁的通知以广播发出
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";
    /**
     * SampleGattAttributes.makeGattUpdateIntentFilter registers these four action strings, so a
     * receiver only hears them if both sides keep the same text.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nokelock..ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nokelock..ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_BLE_REAL_DATA = "com.nokelock..ACTION_BLE_REAL_DATA";

    /**
     * Returned from onBind, so a client in the same process can call getService and use this
     * instance's methods directly.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by initBluetooth; while it is null, connect returns without doing anything.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The open connection: replaced by connect and set to null by close.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Set only when discovery finds the lock service; writeCharacteristic refuses to write while
     * it is null.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery is started only after the link is up; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SampleGattAttributes.bltServerUUID);
            // A failed discovery and a device without the lock service both stop here, so no write
            // characteristic is kept and no SERVICES_DISCOVERED broadcast follows.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "onServicesDiscovered: no lock service, status " + status);
                return;
            }
            mWriteCharacteristic = service.getCharacteristic(SampleGattAttributes.writeCharacteristicUUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(SampleGattAttributes.notifyCharacteristicUUID);
            // setCharacteristicNotification only turns on delivery inside Android. The peripheral
            // starts notifying once the client configuration descriptor holds
            // ENABLE_NOTIFICATION_VALUE, which the next lines write.
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(SampleGattAttributes.clientCharacteristicConfigUUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Sent from the descriptor write, not from discovery, so listeners take this action to
            // mean that notifications are on and writes can go out.
            sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_BLE_REAL_DATA);
            // The raw, still-encrypted bytes as lowercase hex; a receiver turns them back with
            // HexUtils.hexStringToBytes and then Decrypt with the same key.
            intent.putExtra("data", HexUtils.bytesToHexString(characteristic.getValue()));
            sendBroadcast(intent);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns false when the system has no BluetoothManager or no adapter; connect only works
     * after this has returned true.
     */
    public boolean initBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public BluetoothAdapter getmBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public void connect(String address) {
        // With no adapter or a null address, the call returns quietly and no broadcast follows.
        if (mBluetoothAdapter == null || address == null) {
            return;
        }
        // Closes any earlier connection first, so only one GATT is open at a time and its
        // callbacks stop.
        close();
        // autoConnect false makes a direct connection attempt; the outcome arrives in
        // onConnectionStateChange. getRemoteDevice throws IllegalArgumentException for a malformed
        // address.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
    }

    public void writeCharacteristic(byte[] value) {
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            Log.w(TAG, "writeCharacteristic: not connected");
            return;
        }
        // The key is read from SampleGattAttributes.key on each call, so a key changed between
        // writes takes effect at once. Without padding, the frame must be a whole number of
        // 16-byte blocks: a 16-byte frame gives 16 bytes of ciphertext.
        mWriteCharacteristic.setValue(aes(Cipher.ENCRYPT_MODE, value, SampleGattAttributes.key));
        mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
    }

    /**
     * Uses the same AES mode as writes, so notification data decrypted here must also be a
     * multiple of 16 bytes; gives null on failure.
     */
    public static byte[] Decrypt(byte[] data, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, data, key);
    }

    /**
     * ECB with no padding encrypts each 16-byte block on its own, so the output is as long as the
     * input. A 20-byte input or a key that is not 16, 24 or 32 bytes throws, and the catch below
     * turns that into null.
     */
    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Every failure ends as a logged null, so callers must check the result.
            Log.e(TAG, "AES failed", e);
            return null;
        }
    }

    public void close() {
        // A second close, or a close before any connect, does nothing.
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        // Cleared so that writeCharacteristic and a later close see no connection.
        mBluetoothGatt = null;
    }
}
