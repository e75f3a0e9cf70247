package com.draronex.common;

import java.io.File;

/**
 * Outcome of a file download (HttpUtils.downloadFile).
 */
public interface IDownloadResult {
    /**
     * Called once with the saved file, after any md5 check has passed.
     */
    void onSucceed(File file);

    void onError(Exception error);

    /**
     * Progress as a label, e.g. "45%".
     */
    void onProgress(String progress);
}
