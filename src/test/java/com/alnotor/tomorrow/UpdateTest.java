/*
 * Tests CustomModule's update flow under Robolectric. showUpdateDialog decides whether to show a
 * prompt from the current activity, the update type and a build the user declined. startUpdate
 * asks for storage permission with request code 101, then downloads from a local HttpServer to
 * tomorrow/tomorrow-app.apk in external storage. While downloading it shows notification 1 on
 * channel update_app, and it finishes by starting an install intent. A failed download toasts and
 * leaves neither notification nor file. Downloads run off the main thread, so await idles the main
 * looper until a result appears.
 */
package com.alnotor.tomorrow;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Supplier;

/** Jobs 2 and 3: the update prompt, and the download and install, through the app's CustomModule. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Filled with seeded random data in the download test; assertInstallStarted compares the saved
     * file with it byte for byte.
     */
    private final byte[] apk = new byte[6000];
    private MainActivity activity;
    private CustomModule module;
    /**
     * Set by serve and stopped in tearDown; stays null in tests that never call serve.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // The module is fetched after the activity is set up, from the same React context the app
        // uses.
        module = MainApplication.getInstance().getReactNativeHost().getReactContext().getNativeModule(CustomModule.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void promptFollowsForceTypeAndIgnoredBuild() {
        ReactApplicationContext context = MainApplication.getInstance().getReactNativeHost().getReactContext();
        // With no current activity, even a COMPLUSIVE call adds no dialog, as the count of 0
        // shows.
        context.setCurrentActivity(null); // the app in the background
        module.showUpdateDialog("http://127.0.0.1/a.apk", "", "1.1", "11", "COMPLUSIVE", false);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        context.setCurrentActivity(activity);

        // With REMIND, only the call whose last argument is true shows a dialog: the count goes to
        // 1, and the next call with false leaves it at 1.
        module.showUpdateDialog("http://127.0.0.1/a.apk", "", "1.1", "11", "REMIND", true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        module.showUpdateDialog("http://127.0.0.1/a.apk", "", "1.1", "11", "REMIND", false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // COMPLUSIVE shows a dialog even with false as the last argument: the count goes to 2.
        module.showUpdateDialog("http://127.0.0.1/a.apk", "", "1.1", "11", "COMPLUSIVE", false);
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        module.showUpdateDialog("http://127.0.0.1/a.apk", "", "1.1", "11", "OPTIONAL", false);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        // Declining build 11 means a second OPTIONAL prompt for build 11 adds nothing (still 3),
        // while build 12 is prompted again (4).
        click(Dialog.BUTTON_NEGATIVE);
        module.showUpdateDialog("http://127.0.0.1/a.apk", "", "1.1", "11", "OPTIONAL", false);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        module.showUpdateDialog("http://127.0.0.1/a.apk", "", "1.2", "12", "OPTIONAL", false);
        assertEquals(4, ShadowDialog.getShownDialogs().size());

        // Accepting the build-12 prompt starts the update, which first requests the storage
        // permission with code 101.
        click(Dialog.BUTTON_POSITIVE);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void downloadsAndInstallsOnceThePermissionIsGrantedAndWhenItWas() throws Exception {
        // A fixed seed makes the served bytes the same on every run.
        new Random(7).nextBytes(apk);
        String url = serve(200, apk);
        module.startUpdate(url);
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity. It is taken off the
        // queue here so that assertInstallStarted's getNextStartedActivity sees the install
        // intent.
        shadowOf(activity).getNextStartedActivity(); // the permission request
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The grant is made in the shadow first and then reported with code 101; the module
        // continues the download from this result.
        activity.onRequestPermissionsResult(101, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertInstallStarted();

        // The permission is already granted now, so this call goes straight to download and
        // install. It writes the file anew because the first check deleted it.
        module.startUpdate(url);
        assertInstallStarted();
    }

    @Test
    public void onAndroid6To7TheUpdateAsksForTheStoragePermissionFirst() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on API 25 and restores the real level in finally, so later tests are not
        // affected. The permission request is recorded during the call, so it can still be checked
        // after the restore.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            module.startUpdate("http://127.0.0.1/tomorrow-app.apk");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void failedDownloadToastsAndCancelsTheNotification() throws Exception {
        int freePort;
        // A port taken from a socket that is closed at once, so nothing listens there and the
        // download fails to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        // Granted up front so that startUpdate downloads immediately instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        module.startUpdate("http://127.0.0.1:" + freePort + "/tomorrow-app.apk");
        // Waits for the download failure toast; the lambda gives null until then, which keeps
        // await polling.
        await(() -> "下载更新包失败".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        // Notification 1, the download progress, is gone after the failure.
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1));

        // Cleared so the next wait cannot match the toast from the first failure.
        ShadowToast.reset();
        // A 404 answer also counts as a failed download, and no partial file is left behind.
        module.startUpdate(serve(404, "not found".getBytes()));
        await(() -> "下载更新包失败".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "tomorrow/tomorrow-app.apk").exists());
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Running the main looper lets the work posted by the click happen before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String serve(int status, byte[] content) throws Exception {
        // Port 0 lets the system pick a free loopback port; the chosen port is read back below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only this path is served; other paths get the server's default 404.
        server.createContext("/tomorrow-app.apk", exchange -> {
            // The body length is sent up front, so the client receives a fixed-length body: 6000
            // bytes for the apk, 9 for "not found".
            exchange.sendResponseHeaders(status, content.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(content);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tomorrow-app.apk";
    }

    private void assertInstallStarted() throws Exception {
        // Polls until the install intent appears, since the download finishes off the main thread.
        Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.alnotor.tomorrow.provider", install.getData().getAuthority());
        File file = new File(Environment.getExternalStorageDirectory(), "tomorrow/tomorrow-app.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Deleted so the second startUpdate in the same test has to write the file again.
        file.delete();

        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        // Android 8 and later need a channel for every notification; progress 100 shows the bar
        // was left full.
        assertEquals("update_app", notification.getChannelId());
        assertEquals(100, notification.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    /** Idles the main looper until the download's result shows, for at most 10 s. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // 500 rounds with 20 ms sleeps give about 10 s before failing.
        for (int i = 0; i < 500; i++) {
            // Idling first lets results that the download posted to the main thread be handled
            // before checking.
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        fail("no result in 10 s");
        // fail throws, so this line is never reached; Java still requires a return here.
        return null;
    }
}
