/*
 * Tests BleModule under Robolectric's Bluetooth shadows against StandInLock devices. The covered
 * steps are initBle, discovery, connecting with a battery reading, opening, answering a frame the
 * lock starts, and closing the GATT when MainActivity is destroyed. The service is created
 * directly and registered as the bind result, so the module binds to this same instance. Every
 * value handed to the promise is appended to results, so each test compares the whole ordered
 * list.
 */
package com.alnotor.tomorrow.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.alnotor.tomorrow.MainActivity;
import com.alnotor.tomorrow.MainApplication;
import com.alnotor.tomorrow.ble.service.BluetoothLeService;
import com.alnotor.tomorrow.ble.utils.SampleGattAttributes;
import com.alnotor.tomorrow.lock.StandInLock;
import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4 to 9 through the app's Ble module, against stand-in locks. */
@RunWith(RobolectricTestRunner.class)
public class BleLockTest {
    /**
     * Sixteen bytes, so AES-128. Each lock gets this key, and connect passes the same key to
     * connectDevice, so both sides encrypt alike.
     */
    private static final byte[] KEY = {6, -52, 65, 51, -94, 58, 66, -78, 31, 102, -111, 95, 120, -34, 105, 52};
    private final List<Object> results = new ArrayList<>();
    /**
     * Each value the module hands over, successful or a failure message, lands in results in call
     * order.
     */
    private final Promise promise = results::add;
    private ActivityController<MainActivity> controller;
    private BluetoothLeService service;
    private BleModule ble;

    @Before
    public void setUp() {
        service = Robolectric.setupService(BluetoothLeService.class);
        // Makes bindService for BluetoothLeService return this service's binder, so initBle ends
        // up with this exact instance.
        shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service.getApplication(), BluetoothLeService.class), service.onBind(null));
        // Kept as a controller so a test can later pause, stop and destroy the activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ble = MainApplication.getInstance().getReactNativeHost().getReactContext().getNativeModule(BleModule.class);
    }

    @Test
    public void initBleSetsTheServiceAndAsksToEnableBluetooth() {
        // Bluetooth is turned off so initBle has to ask the user to enable it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ble.initBle(promise);
        idle(0);
        // initBle resolves true once.
        assertEquals(List.of(true), results);
        assertSame(service, MainApplication.getInstance().getBluetoothLeService());
        // The enable request is started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void discoverDevicesListsEachLockOnce() {
        // Called before initBle, this resolves an empty list, the first entry of results.
        ble.discoverDevices(promise); // before initBle: no service yet
        initBle();
        StandInLock first = new StandInLock("00:11:22:33:44:01", KEY, SampleGattAttributes.password, 80);
        StandInLock second = new StandInLock("00:11:22:33:44:02", KEY, SampleGattAttributes.password, 80);
        ble.discoverDevices(promise);
        first.advertise();
        second.advertise();
        // The first lock advertises twice but is listed once.
        first.advertise();
        // Advancing the clock 3 s lets the discovery finish and resolve its list.
        idle(3);
        // The order is the empty list from before init, true from initBle, then the two addresses
        // in the order they first advertised.
        assertEquals(List.of(List.of(), true, List.of("00:11:22:33:44:01", "00:11:22:33:44:02")), results);
    }

    @Test
    public void connectDeviceResolvesTheBatteryLevel() {
        initBle();
        connect(new StandInLock("00:11:22:33:44:01", KEY, SampleGattAttributes.password, 85));
        // Battery 0xFF makes connect resolve the failure message instead of a level: results read
        // true, 85, then that message.
        connect(new StandInLock("00:11:22:33:44:02", KEY, SampleGattAttributes.password, 0xFF));
        assertEquals(List.of(true, 85, "获取电量失败"), results);
    }

    @Test
    public void openLockIsTrueOnlyWithTheLocksPassword() {
        initBle();
        connect(new StandInLock("00:11:22:33:44:01", KEY, SampleGattAttributes.password, 85));
        ble.openLock("00:11:22:33:44:01", promise);
        idle(0);
        // This lock expects a different password from SampleGattAttributes.password, which the app
        // sends, so the second openLock resolves false. The full list is initBle, battery, open,
        // battery, open.
        connect(new StandInLock("00:11:22:33:44:02", KEY, new byte[]{1, 2, 3, 4, 5, 6}, 85));
        ble.openLock("00:11:22:33:44:02", promise);
        idle(0);
        assertEquals(List.of(true, 85, true, 85, false), results);
    }

    @Test
    public void lockFrameCb0503IsAnsweredWithPasswordAndToken() {
        initBle();
        StandInLock lock = new StandInLock("00:11:22:33:44:01", KEY, SampleGattAttributes.password, 85);
        connect(lock);
        // The app answers this lock-initiated frame with 05 04 06, the six password bytes, the
        // four token bytes from the connect handshake and three zero bytes of padding: 3 + 6 + 4 +
        // 3 = 16 bytes.
        lock.send(0xCB, 0x05, 0x03);
        idle(0);
        byte[] p = SampleGattAttributes.password;
        byte[] t = lock.token;
        assertArrayEquals(new byte[]{5, 4, 6, p[0], p[1], p[2], p[3], p[4], p[5], t[0], t[1], t[2], t[3], 0, 0, 0}, lock.received);
    }

    @Test
    public void destroyingMainActivityClosesTheGatt() {
        initBle();
        StandInLock lock = new StandInLock("00:11:22:33:44:01", KEY, SampleGattAttributes.password, 85);
        connect(lock);
        // Destroying the activity must close the lock's GATT; the device's first GATT is then
        // checked.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(shadowOf(lock.device).getBluetoothGatts().get(0)).isClosed());
    }

    private void initBle() {
        ble.initBle(promise);
        idle(0);
    }

    private void connect(StandInLock lock) {
        // Arrays.toString gives "[21, -3, 87, …]"; the regex removes the brackets and spaces,
        // leaving "21,-3,87,…" as the key text. Four seconds lets the connection, discovery and
        // frame exchange finish.
        ble.connectDevice(lock.device.getAddress(), Arrays.toString(KEY).replaceAll("[\\[\\] ]", ""), promise);
        idle(4);
    }

    private static void idle(int seconds) {
        // idleFor advances the looper clock and runs tasks due by then; idle(0) runs only tasks
        // that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
