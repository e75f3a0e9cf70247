package org.cocos2dx.lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owner of download tasks. In cocos2d-x the progress goes to the game engine's native side; this
 * project loads no engine, so progress is handed to the listener registered for the downloader id.
 */
public class Cocos2dxDownloader {

    /**
     * Receives the progress of one downloader's tasks.
     */
    public interface ProgressListener {
        void onProgress(int taskId, long bytesDelta, long bytesSoFar, long bytesTotal);
    }

    private static final Map<Integer, ProgressListener> listeners = new ConcurrentHashMap<>();

    /**
     * Registers (or with null removes) the listener for downloaderId.
     */
    public static void setProgressListener(int downloaderId, ProgressListener listener) {
        if (listener == null) {
            listeners.remove(downloaderId);
        } else {
            listeners.put(downloaderId, listener);
        }
    }

    static void nativeOnProgress(int downloaderId, int taskId, long bytesDelta, long bytesSoFar, long bytesTotal) {
        ProgressListener listener = listeners.get(downloaderId);
        if (listener != null) {
            listener.onProgress(taskId, bytesDelta, bytesSoFar, bytesTotal);
        }
    }
}
