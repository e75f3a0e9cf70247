/*
 * Turns a string into bytes for the ISendable channel, using the platform default charset.
 */
package com.draronex.model;

import com.core.interfaces.ISendable;

import java.nio.charset.Charset;

/**
 * UI发送层发送给通信层的数据
 * 通信层判断是否可以发送{@link #parse()}该数据，主要是看一下连接有没有
 * 如果可以则调用{@link ISendable#parse()}得到字节数据后发送给主机
 */
public class UserSendData implements ISendable {

    private String str = "";

    public UserSendData(String s) {
        // Appends carriage return and line feed, so "abc" becomes five bytes.
        str = s + "\r\n";
    }

    @Override
    public byte[] parse() {
        return str.getBytes(Charset.defaultCharset());
    }


    /**
     * Sends the string as given, with no line ending added.
     */
    public static class XUserSendData implements ISendable {

        private String str = "";

        public XUserSendData(String s) {
            str = s ;
        }

        @Override
        public byte[] parse() {
            return str.getBytes(Charset.defaultCharset());
        }
    }
}
