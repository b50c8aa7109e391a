/*
 * Exposes a React Native module named Ble that binds the Bluetooth LE service, scans for devices
 * advertising one service UUID, connects, and drives a lock with 16-byte commands and encrypted
 * replies. Each JavaScript call stores its Promise in the one shared promise field. Whichever
 * callback finishes that operation resolves it once and clears it: the bind step, the scan timer
 * or a decrypted reply in parseData. After connectDevice, service discovery broadcasts start a
 * token handshake on handler, and later lock commands embed the four token bytes. initBle must run
 * first because it creates handler.
 */
package com.alnotor.tomorrow.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.alnotor.tomorrow.MainApplication;
import com.alnotor.tomorrow.ble.bean.BleDevice;
import com.alnotor.tomorrow.ble.service.BluetoothLeService;
import com.alnotor.tomorrow.ble.utils.HexUtils;
import com.alnotor.tomorrow.ble.utils.SampleGattAttributes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class BleModule extends ReactContextBaseJavaModule {

    //创建一个Promise
    public Promise promise = null;

    private BleDevice bleDevice;
    private Handler handler;
    /**
     * Filled from decrypted bytes 3 to 6 of the token reply in parseData. It stays all zero until
     * that reply arrives and is copied into every later command.
     */
    private byte[] token = new byte[4];

    //token にを取得指令
    byte[] gettoken = {0x06, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Holds the last unlock frame built by openLock or by handler message 2.
     */
    byte[] sendDataBytes = null;

    /**
     * Devices already seen in the current scan; the contains check keeps repeated advertisements
     * from adding duplicates to bleDeviceList.
     */
    private List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();
    private List<BleDevice> bleDeviceList = new ArrayList<>();
    private List<BleDevice> adapterList = new ArrayList<>();

    private Comparator comp;


    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Only the first advertisement of each device is kept, with its scan record and RSSI
            // from that moment.
            if (!bluetoothDeviceList.contains(device)) {
                bluetoothDeviceList.add(device);
                bleDevice = new BleDevice(device, scanRecord, rssi);
                bleDeviceList.add(bleDevice);
            }
        }
    };


    /**
     * 服务连接监听
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder, so the service instance is taken directly from it.
            BluetoothLeService bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The service is published to MainApplication only when initBluetooth returns true;
            // the other methods fetch it from there.
            if (bluetoothLeService.initBluetooth()) {
                MainApplication.getInstance().setBluetoothLeService(bluetoothLeService);
                BluetoothAdapter mBluetoothAdapter = bluetoothLeService.getmBluetoothAdapter();
                // Asks the user to enable Bluetooth when the adapter exists but is off, using
                // request code 1.
                if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getCurrentActivity().startActivityForResult(enableBtIntent, 1, null);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the shared reference, so startScanDevice resolves an empty list after a
            // disconnect.
            MainApplication.getInstance().setBluetoothLeService(null);
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Maps the action to a code, with -1 for any other action; codes 1 and 4 trigger
            // nothing in the second switch.
            int what = -1;
            switch (intent.getAction()) {
                case "com.nokelock..ACTION_GATT_CONNECTED":
                    what = 0;
                    break;
                case "com.nokelock..ACTION_GATT_DISCONNECTED":
                    what = 1;
                    break;
                case "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED":
                    what = 2;
                    break;
                case "com.nokelock..ACTION_BLE_REAL_DATA":
                    what = 3;
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    what = 4;
                    break;
                default:
                    break;
            }
            switch (what) {
                case 0:
                    Log.v("BleModule", "连接成功...");
                    break;
                case 2:
                    // Two seconds after services are discovered, message 0 writes gettoken and
                    // starts the token handshake.
                    handler.sendEmptyMessageDelayed(0, 2 * 1000);
                    break;
                case 3:
                    // The notification arrives as a hex string under the data extra.
                    String data = intent.getStringExtra("data");
                    parseData(data);
                    break;
            }
        }
    };

    public BleModule(ReactApplicationContext reactContext) {
        super(reactContext);
        //注册广播监听
        reactContext.registerReceiver(broadcastReceiver, SampleGattAttributes.makeGattUpdateIntentFilter());
    }

    @Override
    public String getName() {
        return "Ble";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        getReactApplicationContext().unregisterReceiver(broadcastReceiver);
    }


    /**
     * 初始化蓝牙
     */
    private void initBLE(ReactApplicationContext mContext) {

        // A true result only means the bind started; the service arrives later in
        // onServiceConnected, so the promise can resolve before initBluetooth has run.
        boolean bind = mContext.bindService(new Intent(mContext, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
        // Built on the current Activity's main looper. A current Activity is therefore required,
        // and initBle must run before any broadcast or reply posts messages.
        handler = new Handler(getCurrentActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        MainApplication.getInstance().getBluetoothLeService().writeCharacteristic(gettoken);
                        break;
                    case 1:
                        // Message 1 runs one second after the token is parsed and echoes the token
                        // bytes at positions 4 to 7.
                        byte[] bs = {0x02, 0x01, 0x01, 0x01, token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                        MainApplication.getInstance().getBluetoothLeService().writeCharacteristic(bs);
                        break;
                    case 2:
                        Log.v("BleModule", "正在开锁...");
                        // Same frame as openLock: six password bytes at positions 3 to 8 and the
                        // token at 9 to 12.
                        sendDataBytes = new byte[]{0x05, 0x01, 0x06, SampleGattAttributes.password[0], SampleGattAttributes.password[1], SampleGattAttributes.password[2], SampleGattAttributes.password[3], SampleGattAttributes.password[4], SampleGattAttributes.password[5], token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00};
                        MainApplication.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes);
                        break;
                }
            }
        };
        // The result reflects only whether bindService succeeded.
        if (bind) {
            Log.w("BleModule", "蓝牙初始化成功");
            if (promise != null) {
                promise.resolve(true);
                promise = null;
            }
        } else {
            if (promise != null) {
                promise.resolve(false);
                promise = null;
            }
        }
    }

    /**
     * 开启扫描设备
     */
    private void startScanDevice() {
        BluetoothLeService bluetoothLeService = MainApplication.getInstance().getBluetoothLeService();

        // With no bound service or no adapter, the call resolves an empty array instead of
        // rejecting.
        if (bluetoothLeService == null) {
            if (promise != null) {
                promise.resolve(new WritableNativeArray());
                promise = null;
            }
            return;
        }
        final BluetoothAdapter mBluetoothAdapter = bluetoothLeService.getmBluetoothAdapter();
        if (mBluetoothAdapter == null) {
            if (promise != null) {
                promise.resolve(new WritableNativeArray());
                promise = null;
            }
            return;
        }

        // Cleared so that each scan reports only devices seen in this run.
        bluetoothDeviceList.clear();
        adapterList.clear();
        bleDeviceList.clear();
        UUID[] serviceUUIDs = {SampleGattAttributes.bltServerUUID};
        // The scan is filtered to devices advertising bltServerUUID.
        mBluetoothAdapter.startLeScan(serviceUUIDs, leScanCallback);

        //3秒后自动停止扫描
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 3000 ms the scan stops and the promise resolves with the addresses in
                // discovery order, for example an array of two MAC strings when two devices were
                // seen.
                mBluetoothAdapter.stopLeScan(leScanCallback);
                if (promise != null) {

                    WritableArray array = new WritableNativeArray();
                    for (BleDevice bleDevice : bleDeviceList) {
                        array.pushString(bleDevice.getDevice().getAddress());
                    }
                    promise.resolve(array);
                    promise = null;
                }
            }
        }, 3000);
    }

    /**
     * 解析数据
     *
     * @param data
     */
    private void parseData(String data) {
        //解密数据
        byte[] tempbyte = HexUtils.hexStringToBytes(data);
        // Input shorter than 16 bytes (32 hex characters), or input that cannot be parsed, is
        // ignored and leaves the promise pending.
        if (tempbyte == null || tempbyte.length < 16) {
            return;
        }
        byte[] encrypted = new byte[16];
        // Only the first 16 bytes are decrypted; any extra bytes are dropped.
        System.arraycopy(tempbyte, 0, encrypted, 0, 16);
        // Decrypts with the key array that connectDevice overwrote.
        byte[] decrypt = BluetoothLeService.Decrypt(encrypted, SampleGattAttributes.key);
        String value = HexUtils.bytesToHexString(decrypt).toUpperCase();
        Log.v("decrypt", "value:" + value);


        // Replies are dispatched on their leading decrypted bytes, compared as upper-case hex.
        if (value.startsWith("0602")) {
            if (decrypt != null && decrypt.length == 16 && decrypt[0] == 0x06 && decrypt[1] == 0x02) {
                token[0] = decrypt[3];
                token[1] = decrypt[4];
                token[2] = decrypt[5];
                token[3] = decrypt[6];
                // The token command goes out one second later through handler message 1.
                handler.sendEmptyMessageDelayed(1, 1000);
            }
        } else if (value.startsWith("0202")) {
            // 取得电量
            if (value.startsWith("020201FF")) {
                // A reply starting 020201FF resolves a text string instead of a number.
                if (promise != null) {
                    promise.resolve("获取电量失败");
                    promise = null;
                }
                return;
            }
            // 判断电量范围
            String result = value.substring(6, 8);
            if (promise != null) {
                promise.resolve(Integer.parseInt(result, 16));
                promise = null;
            }
        } else if (value.startsWith("0502")) {
            // A reply starting 05020101 resolves false; every other reply starting 0502 resolves
            // true.
            if (value.startsWith("05020101")) {
                if (promise != null) {
                    promise.resolve(false);
                    promise = null;
                }
            } else {
                if (promise != null) {
                    promise.resolve(true);
                    promise = null;
                }
            }
        } else if (value.startsWith("050F")) {

        } else if (value.startsWith("050D")) {

        } else if (value.startsWith("0508")) {

        } else if (value.startsWith("0505")) {

        } else if (value.startsWith("CB0503")) {
            // 发送命令
            BluetoothLeService bluetoothLeService = MainApplication.getInstance().getBluetoothLeService();
            // Replies to a CB0503 reply by writing a frame that starts 05 04 and has the same
            // password and token layout as the openLock frame.
            byte[] command = new byte[]{0x05, 0x04, 0x06, SampleGattAttributes.password[0], SampleGattAttributes.password[1], SampleGattAttributes.password[2], SampleGattAttributes.password[3], SampleGattAttributes.password[4], SampleGattAttributes.password[5], token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00};
            bluetoothLeService.writeCharacteristic(command);
        }
    }


    /**
     * 初始化蓝牙
     */
    @ReactMethod
    public void initBle(Promise promise) {
        // Resolved by initBLE from the bind result.
        this.promise = promise;
        initBLE(getReactApplicationContext());
    }

    /**
     * 搜索设备
     */
    @ReactMethod
    public void discoverDevices(Promise promise) {
        // Resolved by the scan timer three seconds later.
        this.promise = promise;
        startScanDevice();
    }

    /**
     * 连接设备
     *
     * @param address
     * @param key
     * @param promise
     */
    @ReactMethod
    public void connectDevice(String address, String key, Promise promise) {
        Log.v("BleModule", "正在连接...");
        this.promise = promise;
        // key holds comma-separated signed decimal bytes; for example "1,-2,3" sets the first
        // three entries to 1, -2 and 3.
        String[] key_array = key.split(",");
        int index = 0;
        for (String item : key_array) {
            // Items beyond the key length are ignored, and fewer items leave the remaining key
            // bytes unchanged; an item outside -128..127 makes parseByte throw.
            if (index >= SampleGattAttributes.key.length) {
                break;
            }
            SampleGattAttributes.key[index] = Byte.parseByte(item);
            index++;
        }
        // The promise is resolved later, with the battery value, when parseData handles the reply
        // starting 0202.
        MainApplication.getInstance().getBluetoothLeService().connect(address);
    }

    /**
     * 开锁操作
     *
     * @param address
     * @param promise
     */
    @ReactMethod
    public void openLock(String address, Promise promise) {
        Log.v("BleModule", "正在开锁...");
        // Uses whatever token the last handshake stored; the reply starting 0502 resolves the
        // promise.
        sendDataBytes = new byte[]{0x05, 0x01, 0x06, SampleGattAttributes.password[0], SampleGattAttributes.password[1], SampleGattAttributes.password[2], SampleGattAttributes.password[3], SampleGattAttributes.password[4], SampleGattAttributes.password[5], token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00};
        MainApplication.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes);
        this.promise = promise;
    }
}
