package com.brivito.lib_third.util;

/**
 * An EventBus event: a code (see EventCode) and its data.
 */
public class EventMessage<T> {
    private int code;
    private T data;

    /**
     * Both values are stored as given; nothing here checks the code against EventCode.
     */
    public EventMessage(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
