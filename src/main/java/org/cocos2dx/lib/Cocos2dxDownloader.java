package org.cocos2dx.lib;

import com.draronex.utils.LogUtil;

/**
 * Owner of download tasks. In cocos2d-x the progress goes to the game engine's native side; this
 * project loads no engine, so the progress is logged.
 */
public class Cocos2dxDownloader {

    /**
     * Only logs the ids and byte counts as they are passed in; nothing else reacts to progress.
     */
    static void nativeOnProgress(int downloaderId, int taskId, long bytesDelta, long bytesSoFar, long bytesTotal) {
        LogUtil.d("Cocos2dxDownloader", downloaderId + "/" + taskId + ": +" + bytesDelta + ", "
                + bytesSoFar + " of " + bytesTotal);
    }
}
