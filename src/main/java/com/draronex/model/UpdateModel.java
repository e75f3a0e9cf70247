package com.draronex.model;

/**
 * Reply of the log upload requests; data carries the uploaded log's URL.
 */
public class UpdateModel {

    private boolean flag;
    private int code;
    /**
     * Gson fills an Object with a String, a number or a map; check its type before use.
     */
    private Object data;

    public boolean isFlag() {
        return flag;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
