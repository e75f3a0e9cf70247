/*
 * Wraps the default EventBus instance so callers can register, unregister and post EventMessage
 * objects without touching EventBus directly; all four methods share that one process-wide bus, so
 * a subscriber registered here receives every post made here.
 */
package com.brivito.lib_third.util;

import org.greenrobot.eventbus.EventBus;

/**
 * EventBus的封装类
 */
public class EventBusUtils {
    private EventBusUtils() {
    }

    /**
     * 注册
     * @param object 注册对象
     */
    public static void register(Object object) {
        EventBus eventBus = EventBus.getDefault();
        // Checking first makes repeated register calls harmless, because EventBus rejects a second
        // registration of the same subscriber.
        if (!eventBus.isRegistered(object)) {
            eventBus.register(object);
        }
    }
    /**
     * 解除注册
     * @param object 解除注册对象
     */
    public static void unregister(Object object) {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(object)) {
            eventBus.unregister(object);
        }
    }

    /**
     * 发送post事件
     * @param eventMessage 发送数据
     */
    public static void post(EventMessage eventMessage) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.post(eventMessage);
    }

    /**
     * 发送事件（sticky事件）
     * @param eventMessage 发送数据
     */
    public static void postSticky(EventMessage eventMessage) {
        EventBus eventBus = EventBus.getDefault();
        eventBus.postSticky(eventMessage);
    }
}
