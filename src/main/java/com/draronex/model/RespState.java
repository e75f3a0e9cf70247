package com.draronex.model;

/**
 * Server reply envelope: code 0 means success.
 */
public class RespState<T> {
    public int code;
    /**
     * Read data only after checking that code is 0; msg holds the server's text.
     */
    public T data;
    public String msg;
}
