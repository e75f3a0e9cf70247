package com.draronex.diagnosis;

/**
 * A diagnosis page for the web page, sent as JSON {code, body}: code is the page type (the PT_
 * type, e.g. 1 menu, 14 end), body the page's own JSON.
 */
public class AppMessage {
    /**
     * Field names are the JSON keys the page reads; renaming one breaks it.
     */
    private int code;
    private String body;

    public void setCode(int code) {
        this.code = code;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
