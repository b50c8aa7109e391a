/*
 * Hosts the React Native root component and runs the native side of the app-update flow.
 * showUpdateDialog offers ignore or confirm. Ignore records the build in "version_ignore", and
 * confirm calls startUpdate, which stores the URL, posts a progress notification and requests
 * storage-write permission. When EasyPermissions reports the grant, afterFilePermission downloads
 * the APK on a new thread with a MainActivityDownloadListener. That listener updates the
 * notification through the shared builder, manager and notifyId fields. On success it sets
 * downloadFile and calls afterInstallPermission to open the package installer.
 */
package com.alnotor.tomorrow;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView;

import java.io.File;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class MainActivity extends ReactActivity {
    private static final String TAG = "MainActivity";
    private final String REQUEST_FILE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final int REQUEST_FILE_CODE = 101;
    /**
     * The next four fields are package-visible because MainActivityDownloadListener reads and
     * writes them. notificationBuilder and notificationManager stay null until startUpdate runs.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    File downloadFile;
    /**
     * One id is used to post, update and cancel the notification, so each progress update replaces
     * the notification in place.
     */
    int notifyId = 1;
    private String downloadUrl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }


    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "recipe_app";
    }

    /**
     * Returns a {@link ReactActivityDelegate} whose root view is a
     * {@link RNGestureHandlerEnabledRootView}.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        // The delegate's root view is swapped for RNGestureHandlerEnabledRootView, the root that
        // react-native-gesture-handler uses to receive touches.
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView() {
                return new RNGestureHandlerEnabledRootView(MainActivity.this);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Closes the Bluetooth LE service held by the application. Any exception is printed
            // and ignored, so activity teardown still finishes.
            MainApplication.getInstance().getBluetoothLeService().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showUpdateDialog(String downloadUrl, String updateInfo, String version, String build) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("应用更新");
        builder.setMessage("发现一个新版本,是否立即更新？");
        builder.setNegativeButton("忽略", (dialog, which) -> {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "version_ignore", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The key is the build string that CustomModule reads, so later OPTIONAL prompts for
            // this build are skipped.
            editor.putBoolean(build + "", true);
            editor.apply();
        });
        builder.setPositiveButton("确定", (dialog, which) -> {
            // Confirming starts the same path that CustomModule.startUpdate uses.
            startUpdate(downloadUrl);
        });
        // 创建提示框
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void startUpdate(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        // 通知渠道的id
        String id = "update_app";
        // 用户可以看到的通知渠道的名字.
        CharSequence name = "应用更新";
        // From Android O a notification needs a channel. "update_app" is created at low importance
        // with its sound set to null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);

            // 创建通知渠道
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);

            notificationBuilder = new NotificationCompat.Builder(this, id)
                    .setContentTitle("应用更新")
                    .setAutoCancel(false)
                    .setContentText("下载进度:0%")
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher)) //设置大图标
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setProgress(100, 0, false);
            notification = notificationBuilder.build();
            // EasyPermissions calls the @AfterPermissionGranted method directly when the
            // permission is already held. Otherwise it is called from the result forwarded in
            // onRequestPermissionsResult.
            PermissionRequest mRequest = new PermissionRequest.Builder(this, REQUEST_FILE_CODE, REQUEST_FILE_PERMISSION)
                    .setRationale("更新应用需要文件权限")
                    .setPositiveButtonText("允许")
                    .setNegativeButtonText("取消")
                    .build();

            EasyPermissions.requestPermissions(mRequest);
        } else {
            // 较低版本的Android版本
            notificationBuilder = new NotificationCompat.Builder(this, null)
                    .setContentTitle("应用更新")//设置通知栏标题
                    .setSmallIcon(R.mipmap.ic_launcher)   //设置通知小 ICON
                    .setAutoCancel(false)
                    .setContentText("下载进度:0%")
                    .setPriority(Notification.PRIORITY_MAX) //设置该通知优先级
                    .setOngoing(true);
            notification = notificationBuilder.build();
            EasyPermissions.requestPermissions(this, "更新应用需要文件权限", REQUEST_FILE_CODE, REQUEST_FILE_PERMISSION);

        }
        // The notification is posted at 0% whether or not the permission is granted. Later
        // progress updates reuse notifyId.
        notificationManager.notify(notifyId, notification);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result lets EasyPermissions invoke afterFilePermission when
        // REQUEST_FILE_CODE is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(REQUEST_FILE_CODE)
    public void afterFilePermission() {
        Toast.makeText(this, "下载更新包中...", Toast.LENGTH_SHORT).show();
        // url下载链接
        String url = downloadUrl;
        Thread thread = new Thread(() -> {
            // The APK is saved as tomorrow-app.apk in a "tomorrow" folder at the root of external
            // storage, replacing any earlier download.
            DownloadUtil.get().download(url, Environment.getExternalStorageDirectory().getAbsolutePath() + "/tomorrow", "tomorrow-app.apk", new MainActivityDownloadListener(this));
        });
        thread.start();
    }

    /**
     * Requires downloadFile to be set first, which the download listener does just before calling
     * this method.
     */
    public void afterInstallPermission() {
        // From Android N the file is exposed through a FileProvider with authority packageName +
        // ".provider", which must match the provider declared in the manifest. The installer is
        // given temporary read access. Older versions use a plain file URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        // SDK_INT >= 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致 参数3 共享的文件
            uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", downloadFile);
            // 添加这一句表示对目标应用临时授权该Uri所代表的文件
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 设置数据类型
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            uri = Uri.fromFile(downloadFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }
}
