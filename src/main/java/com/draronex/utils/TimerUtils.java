/*
 * Schedules RxJava timers and background tasks whose callbacks run on the Android main thread,
 * keeping each subscription's Disposable in a map under a caller-chosen key. Starting a timer with
 * a key already in use disposes the earlier timer, except in threadChange, which replaces the
 * entry without disposing it. `cancel` stops one keyed subscription, and `cancelAllTimes` stops
 * every one. Callbacks call `cancel` themselves on completion, error or a finish condition. The
 * shared map is a ConcurrentHashMap because it is reached from both subscribing code and
 * main-thread callbacks.
 */
package com.draronex.utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TimerUtils {
    /**
     * Created lazily on first getInstance call, under the class lock.
     */
    private static TimerUtils timerUtils;

    /**
     * 单例方法 获取TimerUtils实例
     */
    public static TimerUtils getInstance() {
        synchronized (TimerUtils.class) {
            if (timerUtils == null) {
                timerUtils = new TimerUtils();
            }
            return timerUtils;
        }
    }

    private static final String TAG = "TimerUtils";

    /**
     * 定时器回调
     */
    public interface TimerDoNext {
        /**
         * 定时回调处理方法
         */
        void doNext();
    }

    /**
     * 每隔一段时间回调，直到过了固定时间 并且 处理其中的逻辑,最后结束
     */
    public interface TimerNextToFinish {
        /**
         * 定时回调处理方法
         *
         * @param time 定时的时间
         */
        void doNext(Long time);

        /**
         * 结束回调
         */
        void finish();

    }

    /**
     * 在新线程开始执行，在主线程结束
     */
    public interface ThreadChangeToMain {
        /**
         * 新线程执行
         */
        void newThreadDo();

        /**
         * 新现成执行完毕，主线程结束
         */
        void finish();
    }

    /**
     * 保存 Subscription 对象
     */
    private Map<String, Disposable> mDisposables = new ConcurrentHashMap<>();

    /**
     * 定时器
     *
     * @param key        定时器任务标识
     * @param time       定时时间
     * @param timerCover 定时后框架处理

     */
    public void timer(final String key, long time, final TimerDoNext timerCover) {
        // Fires the callback once, time milliseconds after the call, on the main thread. Reusing a
        // key disposes the pending timer first, so only the latest timer for that key fires.
        Observable
                .timer(time, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        if (mDisposables != null) {
                            if (mDisposables.containsKey(key)) {
                                Disposable cancel = mDisposables.get(key);
                                if (cancel != null && !cancel.isDisposed()) {
                                    cancel.dispose();
                                }
                                mDisposables.remove(key);
                            }
                            mDisposables.put(key, disposable);
                        } else {
                            mDisposables = new ConcurrentHashMap<>();
                            mDisposables.put(key, disposable);
                        }
                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        if (timerCover != null){
                            timerCover.doNext();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        cancel(key);
                    }

                    @Override
                    public void onComplete() {
                        cancel(key);
                    }
                });
    }

    /**
     * 定时重复 指定间隔计时
     *
     * @param key        定时器任务标识
     * @param time       定时时间
     * @param timerCover 定时后框架处理
     */
    public void interval(final String key, long time,
                         final TimerDoNext timerCover) {
        // The first tick comes time milliseconds after the call and then every time milliseconds;
        // the sequence never completes by itself, so it runs until cancel is called with its key.
        Observable
                .interval(time, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        if (mDisposables != null) {
                            if (mDisposables.containsKey(key)) {
                                Disposable cancel = mDisposables.get(key);
                                if (cancel != null && !cancel.isDisposed()) {
                                    cancel.dispose();
                                }
                                mDisposables.remove(key);
                            }
                            mDisposables.put(key, disposable);
                        } else {
                            mDisposables = new ConcurrentHashMap<>();
                            mDisposables.put(key, disposable);
                        }
                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        if (timerCover != null){
                            timerCover.doNext();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        cancel(key);
                    }

                    @Override
                    public void onComplete() {
                        cancel(key);
                    }
                });
    }

    /**
     * 定时重复 指定间隔计时 计时结束后自动停止计时或者手动停止计时
     *
     * @param key                定时器任务标识
     * @param interval_time      定时时间
     * @param finish_time        计时最大值
     * @param timerNextToFinish  定时后框架处理
     */
    public void intervalFinish(final String key, final long interval_time,
                               final long finish_time,
                               final TimerNextToFinish timerNextToFinish) {
        // The first tick is immediate, and tick n is mapped to elapsed milliseconds n ×
        // interval_time.
        Observable
                .interval(0, interval_time, TimeUnit.MILLISECONDS)
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(@NonNull Long aLong) throws Exception {
                        return (Long) aLong * interval_time;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {

                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        if (mDisposables != null) {
                            // The map is kept non-null, so the subscription can be cancelled by key.
                            Disposable previous = mDisposables.put(key, disposable);
                            if (previous != null && !previous.isDisposed()) {
                                previous.dispose();
                            }
                        }
                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        // For interval 1000 and finish 3000, doNext receives 0, 1000 and 2000, and
                        // the 3000 tick calls finish and cancels. A finish of 2500 also ends at
                        // 3000, and a finish of 0 or less finishes on the first tick.
                        if (aLong < finish_time) {
                            if (timerNextToFinish != null){
                                timerNextToFinish.doNext(aLong);
                            }
                        } else {
                            if (timerNextToFinish != null){
                                timerNextToFinish.finish();
                            }
                            cancel(key);
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        cancel(key);
                    }

                    @Override
                    public void onComplete() {
                        cancel(key);
                    }
                });
    }

    /**
     * 先每隔一段时间请求，成功之后停止轮询（一般处理轮循过程）
     *
     * @param key                定时器任务标识
     * @param time               定时时间
     * @param intervalTime       轮询间隔
     * @param timerCover 定时后框架处理
     */
    public void timeAndInterval(final String key, long time, long intervalTime,
                                final TimerDoNext timerCover) {
        Observable.timer(time, TimeUnit.MILLISECONDS);

        // Ticks every intervalTime milliseconds, with the first tick after one interval, and runs
        // until cancelled by key. Reusing a key disposes the earlier polling.
        Observable
                .interval(intervalTime, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        if (mDisposables != null) {
                            Disposable previous = mDisposables.put(key, disposable);
                            if (previous != null && !previous.isDisposed()) {
                                previous.dispose();
                            }
                        }
                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        if (timerCover != null){
                            timerCover.doNext();
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        cancel(key);

                    }

                    @Override
                    public void onComplete() {
                        cancel(key);
                    }
                });
    }

    /**
     * 处理需要在子线程处理先耗时逻辑后在主线程对UI刷新的情景
     * @param key          定时器任务标识
     * @param next         处理逻辑
     */
    public void threadChange(final String key, final ThreadChangeToMain next) {
        // Runs newThreadDo on the io scheduler, then emits exactly one value so finish runs
        // afterward on the main thread.
        Observable.create
                (new ObservableOnSubscribe<Long>() {
                    @Override
                    public void subscribe(@NonNull ObservableEmitter<Long> e) throws Exception {
                        if (next != null){
                            next.newThreadDo();
                        }
                        e.onNext(1l);
                        e.onComplete();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        if (mDisposables != null) {
                            // Replaces any earlier entry under this key without disposing it.
                            mDisposables.put(key, disposable);
                        }

                    }

                    @Override
                    public void onNext(@NonNull Long aLong) {
                        if (next != null) {
                            next.finish();
                        }
                        // Cancels the key right after finish, so the entry does not outlive the
                        // task.
                        cancel(key);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        cancel(key);
                    }

                    @Override
                    public void onComplete() {
                        cancel(key);
                    }
                });
    }

    /**
     * 根据key取消指定定时器
     *
     * @param key 定时器对应标识
     */
    public void cancel(String key) {
        // Does nothing for an unknown key. An active subscription is disposed and removed.
        if (mDisposables != null) {
            if (!mDisposables.containsKey(key)) {
                return;
            }

            Disposable cancel = mDisposables.get(key);
            if (cancel != null && !cancel.isDisposed()) {
                cancel.dispose();
                mDisposables.remove(key);
            }
        }
    }

    /**
     * 停止所有定时器（尽可能在Activity或Fragment销毁时调用）
     */
    public void cancelAllTimes() {
        if (mDisposables == null) {
            return;
        }

        // ConcurrentHashMap iterators tolerate the removals cancel makes during the loop; clear
        // then drops any entries cancel left in place.
        for (String temp : mDisposables.keySet()) {
            cancel(temp);
        }
        mDisposables.clear();
    }

}
