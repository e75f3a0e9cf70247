package com.draronex.model;

import android.content.Intent;

/**
 * An activity result forwarded through EventBus to the component that started the activity.
 */
public class MessageEvent {
    /**
     * Matches the code passed to startActivityForResult; data may be null, for example when the
     * user backs out.
     */
    public int requestCode;
    public int resultCode;
    public Intent data;

    public MessageEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
