/*
 * Test handler that shows a short toast and reports success at once on the callback kept from
 * Init; Init must run before execute.
 */
package com.draronex.msg;

import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;

public class Test2Message extends BaseMessage {
    CallbackContext callbackContext;
    @Override
    public void Init(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    @Override
    public void execute(CordovaArgs args) {

        Toast.makeText(context,"测试",Toast.LENGTH_SHORT).show();
        callbackContext.success();

    }
}
