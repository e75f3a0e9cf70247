package org.cocos2dx.lib;

/**
 * Called by the download code whenever the byte count changes; totalBytesReceived only goes up
 * during one download, and the task uses the gap between calls.
 */
@SuppressWarnings({"unused","WeakerAccess"})
// used on HttpDownloadTask
public interface IDownloadProgressListener {
    /**
     * @param url                The URL from which the file is being
     *                           downloaded.
     * @param totalBytesReceived The cumulative total length of the bytes that have been
     *                           downloaded so far.
     * @param totalBytesExpected The total expected length of the file being downloaded.
     */
    void onDownloadFileProgressChanged(String task,
                                       String url,
                                       long totalBytesReceived,
                                       long totalBytesExpected);
}
