package com.draronex.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;

/**
 * Downloads the app upgrade package.
 */
public class HttpUtils {
    /** File name the upgrade APK is saved under. */
    public static String fileAPKName = "ad10.apk";

    /**
     * Every result callback is posted to this main-looper handler, so it runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Downloads url into dir/fileAPKName on a worker thread. When md5 is given the file must match
     * it (case ignored). The result and the progress are delivered on the main thread.
     */
    public static void downloadFile(String url, String dir, IDownloadResult result, String md5) {
        new Thread(() -> {
            // The name is always fileAPKName, so each download replaces the previous package.
            String path = dir + File.separator + fileAPKName;
            // This listener forwards only progress. Success and failure are decided from the
            // returned path below.
            String saved = OkHttpUtil.getInstance().dowfile(url, path, new IDownloadResult() {
                @Override
                public void onSucceed(File file) {
                }

                @Override
                public void onError(Exception error) {
                }

                @Override
                public void onProgress(String progress) {
                    mainHandler.post(() -> result.onProgress(progress));
                }
            });
            if (TextUtils.isEmpty(saved)) {
                mainHandler.post(() -> result.onError(new Exception("download failed: " + url)));
                return;
            }
            File file = new File(saved);
            // An empty md5 skips the check. On a mismatch the file is deleted before the error is
            // reported.
            if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(FileMD5.getMd5ByFile(file))) {
                file.delete();
                mainHandler.post(() -> result.onError(new Exception("md5 mismatch: " + url)));
                return;
            }
            mainHandler.post(() -> result.onSucceed(file));
        }).start();
    }
}
