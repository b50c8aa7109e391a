// Stand-in for the Bluetooth LE lock (a device), on Robolectric's Bluetooth shadows: it advertises to LE
// scans, offers the lock's GATT service and answers each frame that the app writes, AES-encrypted with
// its own key, as the lock's protocol has it.
package com.alnotor.tomorrow.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.alnotor.tomorrow.ble.utils.SampleGattAttributes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInLock {
    public final BluetoothDevice device;
    public final byte[] token = new byte[4];
    private final byte[] key;
    private final byte[] password;
    private final int battery;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    /** The last frame that the app wrote, decrypted. */
    public byte[] received;

    /** battery 0xFF: the lock can't read its level. */
    public StandInLock(String address, byte[] key, byte[] password, int battery) {
        this.key = key;
        this.password = password;
        this.battery = battery;
        new Random().nextBytes(token);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** One advertisement to every LE scan that runs. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    private void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        app = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SampleGattAttributes.bltServerUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(SampleGattAttributes.writeCharacteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(SampleGattAttributes.notifyCharacteristicUUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(SampleGattAttributes.clientCharacteristicConfigUUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                answer(aes(Cipher.DECRYPT_MODE, characteristic.getValue()));
            }
        });
        new Handler(Looper.getMainLooper()).post(() ->
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private void answer(byte[] frame) {
        received = frame;
        if (frame[0] == 0x06 && frame[1] == 0x01) {
            send(0x06, 0x02, 0x04, token[0], token[1], token[2], token[3]);
        } else if (frame[0] == 0x02 && frame[1] == 0x01 && hasToken(frame, 4)) {
            send(0x02, 0x02, 0x01, battery);
        } else if (frame[0] == 0x05 && frame[1] == 0x01 && frame[2] == 0x06) {
            boolean right = Arrays.equals(Arrays.copyOfRange(frame, 3, 9), password) && hasToken(frame, 9);
            send(0x05, 0x02, 0x01, right ? 0x00 : 0x01);
        }
    }

    private boolean hasToken(byte[] frame, int from) {
        return Arrays.equals(Arrays.copyOfRange(frame, from, from + 4), token);
    }

    /** Notifies a frame (padded to 16 bytes and encrypted) when the app has enabled notifications. */
    public void send(int... bytes) {
        byte[] frame = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        byte[] enabled = notify.getDescriptor(SampleGattAttributes.clientCharacteristicConfigUUID).getValue();
        if (Arrays.equals(enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            byte[] value = aes(Cipher.ENCRYPT_MODE, frame);
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify, value);
        }
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
