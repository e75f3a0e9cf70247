/*
 * Runs a subclass's Tcall on a new thread and waits a bounded time for its result. get wraps Tcall
 * in a FutureTask, starts it and blocks for timeout seconds, or for 10 seconds when timeout is
 * zero or less. A timeout throws TimeoutException without stopping the thread. isDone, isCancelled
 * and cancel act on the task from the latest get, so before any get they throw
 * NullPointerException.
 */
package com.draronex.common;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class TaskHelper<T> {
    private FutureTask<T> futureTask = null;
    private T t;
    private int timeout = 1;//<=0 使用默认超时时间 10 秒

    public TaskHelper(int timeout) {
        this.timeout = timeout;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * 执行获取T接口
     */
    public T get() throws InterruptedException, ExecutionException, TimeoutException {
        Task task = new Task();
        futureTask = new FutureTask<T>(task);
        new Thread(futureTask).start();
        if (timeout <= 0) {
            t = futureTask.get(10, TimeUnit.SECONDS);
        } else {
            t = futureTask.get(timeout, TimeUnit.SECONDS);
        }
        return t;
    }

    /**
     * 是否完成
     */
    public boolean isDone() {
        return futureTask.isDone();
    }

    /**
     * 是否已取消
     */
    public boolean isCancelled() {
        return futureTask.isCancelled();
    }

    /**
     * 尝试取消任务
     */
    public void cancel() {
        // Passing true interrupts the worker thread; Tcall stops early only if it responds to
        // interruption.
        futureTask.cancel(true);
    }

    class Task implements Callable<T> {
        @Override
        public T call() {
            return Tcall();
        }
    }

    protected abstract T Tcall();
}
