package com.draronex.utils;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * Single-file downloads through FileDownloader (set up in MainApplication.onCreate). The
 * callbacks arrive on the main thread.
 */
public class FileDownloadUtils {

    private static final String TAG = "FileDownloadUtils";
    private static FileDownloadUtils instance;

    private FileDownloadUtils() {
    }

    /**
     * Synchronized, so two threads cannot create two instances.
     */
    public static synchronized FileDownloadUtils getInstance() {
        if (instance == null) {
            instance = new FileDownloadUtils();
        }
        return instance;
    }

    /**
     * Downloads url to path (the full file path). A file already complete at path is reused and
     * reported as completed, so callers check its MD5 or delete it first. A paused task is
     * reported as an error; a task already running for the same url and path only logs a
     * warning, and that earlier task's callback gets the result.
     */
    public void startDownLoadFileSingle(String url, String path, FileDownLoaderCallBack callBack) {
        // FileDownloader tells tasks apart by url and path, which is how a duplicate start is
        // noticed.
        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        callBack.downLoadProgress(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        callBack.downLoadCompleted(task);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        // A pause reaches the caller through downLoadError, so completed and error
                        // remain its only two end signals.
                        callBack.downLoadError(task, new Exception("download paused: " + url));
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        callBack.downLoadError(task, e);
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        // callBack of this call hears nothing more.
                        LogUtil.e(TAG, "same download already running: " + url);
                    }
                })
                .start();
    }

    /**
     * Called on the main thread, so implementations may touch views but must not block.
     */
    public interface FileDownLoaderCallBack {
        void downLoadCompleted(BaseDownloadTask task);

        void downLoadError(BaseDownloadTask task, Throwable e);

        void downLoadProgress(BaseDownloadTask task, int soFarBytes, int totalBytes);
    }
}
