package com.draronex.model;

/**
 * Base Model, has a status code, a flag, a message and data
 */
public class HttpBaseModel<T> {

    /**
     * Unlike BaseModel this carries message and a flag, and no total.
     */
    public int code;
    public String message;
    public boolean flag;
    public T data;

}
