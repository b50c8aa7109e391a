/*
 * Downloads a URL into a file with OkHttp and reports progress, success or failure through
 * OnDownloadListener. get() hands out a shared instance created on first use. download() enqueues
 * the request, so the callback runs on an OkHttp worker thread and streams the body to
 * destFileDir/destFileName in 2048-byte chunks. The listener methods are called from that worker
 * thread, so an implementation that touches UI must switch threads itself.
 */
package com.alnotor.tomorrow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {

    /**
     * 下载状态监听
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e);
    }

    private final OkHttpClient okHttpClient;
    private static DownloadUtil downloadUtil;


    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    public DownloadUtil() {
        okHttpClient = new OkHttpClient();
    }

    /**
     * @param url      下载连接
     * @param destFileDir    下载的文件存储目录
     * @param destFileName     下载文件名称
     * @param listener 下载监听
     */
    public void download(final String url, final String destFileDir, final String destFileName, final OnDownloadListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        OkHttpClient client = new OkHttpClient();
        try (Response response = client.newCall(request).execute()) {


        } catch (IOException e) {
            e.printStackTrace();
        }

        // enqueue returns at once. onFailure receives transport errors, and onResponse receives
        // every HTTP response, including error statuses.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 下载失败
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;

                // The result of mkdirs is not checked. A directory that cannot be created shows up
                // later as an exception from FileOutputStream, which the catch reports through
                // onDownloadFailed.
                File file = new File(destFileDir);

                // 储存下载文件的目录
                if (!file.exists()) {
                    file.mkdirs();
                }

                // An existing file with this name is overwritten, because FileOutputStream
                // truncates it when opened.
                file = new File(destFileDir, destFileName);
                try {
                    is = response.body().byteStream();
                    // Non-2xx statuses become an IOException, so they reach onDownloadFailed
                    // instead of being written to the file.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // The percentage is bytes so far over Content-Length. For example, 51200
                        // of 204800 bytes gives 0.25 * 100 = 25. It is reported once per chunk, so
                        // the listener sees the same value many times in a row.
                        listener.onDownloading((int) (sum * 1.0f / total * 100));
                    }
                    fos.flush();
                    // 下载完成
                    listener.onDownloadSuccess(file);
                } catch (Exception e) {
                    listener.onDownloadFailed(e);
                } finally {
                    // Both streams are closed whatever happened. Close errors are swallowed, so
                    // they cannot replace the success or failure already reported.
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException ignored) {
                        // ignore
                    }
                }
            }
        });
    }
}
