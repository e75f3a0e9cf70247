package com.draronex.model;

/**
 * Soft keyboard state sent to the page (code 10003).
 */
public class InputModel {

    /**
     * Field names are the JSON keys the page reads.
     */
    private int height;
    private boolean hidden;

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
