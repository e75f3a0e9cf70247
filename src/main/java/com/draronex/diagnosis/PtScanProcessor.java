/*
 * Acknowledges each platform scan message at once and tells the app that a scan step occurred.
 * onProcess sets the message's selected index to KEY_OK, replies with its serialised bytes, and
 * then posts a code-3 AppMessage with an empty body. User input is never handled, since
 * onUserInput returns false.
 */
package com.draronex.diagnosis;

import com.google.gson.Gson;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public class PtScanProcessor extends DiagnosisProcessor {

    protected PtScanProcessor(int ptType) {
        super(ptType);
    }

    @Override
    protected void onEnter(int fromType) {

    }

    @Override
    protected void onProcess(SharedMessage message) {
        ByteBuf buffer = DiagnoseUtils.getInstance().getByteBuf();
        // The reply goes out before the app is notified, so it is sent even when no app receiver
        // exists.
        message.getHeader().getFixedHeader().setSelectedIndex(SharedMessage.KEY_OK);
        message.writeBuffer(buffer);
        byte[] msgData = ByteBufUtil.getBytes(buffer);
        DiagnoseUtils.getInstance().reply(msgData);
        DiagnosisMessage senderMsg = MessageUtils.getInstance().getMessage();
        AppMessage msg = new AppMessage();
        msg.setBody("");
        msg.setCode(3);
        LogUtil.e("PT_SCAN",new Gson().toJson(msg));
        if(senderMsg == null){
            LogUtil.e("PT_SCAN","PT_SCAN - 消息异常");
            return;
        }
        senderMsg.setResultNoClose(msg);
    }

    @Override
    protected void onProcessDummy(SharedMessage message) {
        onProcess(message);
    }

    @Override
    protected void onExit(int toType) {

    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        return false;
    }
}
