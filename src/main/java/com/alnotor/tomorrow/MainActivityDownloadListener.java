/*
 * Connects DownloadUtil callbacks to MainActivity's update flow through the activity's
 * package-visible fields. The callbacks arrive on OkHttp worker threads. Progress reposts the
 * notification directly, failure switches to the UI thread for its toast, and success stores the
 * file and opens the installer.
 */
package com.alnotor.tomorrow;

import android.util.Log;
import android.widget.Toast;

import java.io.File;

class MainActivityDownloadListener implements DownloadUtil.OnDownloadListener {
    private static final String TAG = "MainActivity";
    final MainActivity activity;

    MainActivityDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadSuccess(File file) {
        activity.downloadFile = file;
        activity.afterInstallPermission();
    }

    @Override
    public void onDownloading(int progress) {
        Log.d(TAG, "onDownloading() called with: progress = [" + progress + "]");
        // The builder is set only by startUpdate. Without it there is no notification to update.
        if (activity.notificationBuilder == null) {
            return;
        }
        // 更新下载进度
        activity.notificationBuilder.setProgress(100, progress, false);
        activity.notificationBuilder.setContentText("下载进度:" + progress + "%");
        // Reposting under notifyId replaces the existing progress notification instead of adding a
        // new one.
        activity.notificationManager.notify(activity.notifyId, activity.notificationBuilder.build());
    }

    @Override
    public void onDownloadFailed(Exception e) {
        Log.d(TAG, "onDownloadFailed() called with: " + e);
        // The toast is shown via runOnUiThread because this callback runs on a worker thread. The
        // same block removes the progress notification.
        activity.runOnUiThread(() -> {
            Toast.makeText(activity, "下载更新包失败", Toast.LENGTH_SHORT).show();
            activity.notificationManager.cancel(activity.notifyId);
        });
    }
}
