/*
 * Blocks a thread in Wait until another thread calls Notify, using one lock in a lazy singleton.
 * Notify wakes only one waiter, and a Notify sent before anyone waits is lost. An interrupt ends
 * Wait early, with only a stack trace.
 */
package com.draronex.common;

import android.util.Log;

public class ThreadWaitUtils {
    private Object lock = new Object();
    private static final String TAG = "ThreadWait";

    private static class ThreadWaitUtilsHolder {
        private static final ThreadWaitUtils INSTANCE = new ThreadWaitUtils();
    }

    public static ThreadWaitUtils getInstance() {
        return ThreadWaitUtilsHolder.INSTANCE;
    }

    /**
     * 开始等待
     */
    public void Wait() {
        Log.d(TAG, "-----thread call wait.");
        try {
            synchronized (lock) {
                lock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 唤醒
     */
    public void Notify() {
        Log.d(TAG, "-----thread call wake.");
        synchronized (lock) {
            lock.notify();
        }
    }
}
