/*
 * Test handler that, as soon as Init gets a callback, starts a background thread that sends the
 * numbers 0 to 4 as strings, three seconds apart. Keep-callback is set so the channel stays open
 * between sends; execute does nothing.
 */
package com.draronex.msg;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;

public class TestMessage extends BaseMessage {


        @Override
        public void Init(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
            new Thread(mRun).start();
        }

        @Override
        public void execute(CordovaArgs args) {
        }

        private Runnable mRun = () -> {
            int index = 0;
            while (index<5){
                try {
                    Thread.sleep(3000);

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,""+index);
                    pluginResult.setKeepCallback(true); // 设置回调通知
                    callbackContext.sendPluginResult(pluginResult);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                index++;
            }


        };

}
