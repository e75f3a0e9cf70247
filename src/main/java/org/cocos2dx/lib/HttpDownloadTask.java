/*
 * Runnable download task for the cocos2d-x downloader: run chooses an HTTP request when no target
 * file is given and a file download otherwise. Progress callbacks pass on the bytes received since
 * the previous callback, together with the cumulative and expected totals, to
 * Cocos2dxDownloader.nativeOnProgress under this downloader and task id.
 */
package org.cocos2dx.lib;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"unused","WeakerAccess"})
public class HttpDownloadTask implements Runnable, IDownloadProgressListener {
    private static final String TAG = "LegacyHttpDownload";

    private int downloaderId;
    private String url;
    private String targetFile;

    private AtomicBoolean isRuning;
    private int taskId;
    private Cocos2dxDownloader downloader;

    private long lastDownloadBytes;

    public HttpDownloadTask(Cocos2dxDownloader downloader, int downloaderId, int taskId, final String url, final String writePath) {
        this.downloaderId = downloaderId;
        this.taskId = taskId;
        this.url = url;
        this.targetFile = writePath;

        this.isRuning = new AtomicBoolean(false);

        this.downloader = downloader;
        this.lastDownloadBytes = 0;
    }

    public void cancel() {
        this.isRuning.set(false);
    }

    @Override
    public void run() {
        // The flag makes a second run a no-op while one is in progress; cancel clears it.
        if (this.isRuning.get()) return;
        this.isRuning.set(true);

        // Resetting the baseline lets a rerun report its first delta from zero.
        this.lastDownloadBytes = 0;

        if (TextUtils.isEmpty(this.targetFile)) {
            runHttpRequest();
        } else {
            runDownloadFile();
        }

        this.isRuning.set(false);
    }

    @Override
    public void onDownloadFileProgressChanged(String task, String url, long totalBytesReceived, long totalBytesExpected) {
        // Callbacks report cumulative totals, so the delta is the difference from the last call;
        // for example, totals of 100 then 350 yield deltas of 100 then 250.
        long downloadBytes = (totalBytesReceived - this.lastDownloadBytes);
        this.lastDownloadBytes = totalBytesReceived;

        Cocos2dxDownloader.nativeOnProgress(
                this.downloaderId,
                this.taskId,
                downloadBytes,
                totalBytesReceived,
                totalBytesExpected
        );
    }

    private void runHttpRequest() {
    }

    private void runDownloadFile() {
    }
}
