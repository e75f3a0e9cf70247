/*
 * Forwards text messages from the diagnosis platform to the app and releases the platform's wait
 * on them. onProcess first answers header flags 0x0e and 0x0f with an unlock. The unlock key is
 * ESC if the user pressed ESC since the last such unlock, otherwise KEY_NONE. Then, unless the
 * flag is 0x10, processMessageMsg reads one UTF-8 C string from the body and posts it as a code-4
 * AppMessage. The flag and index of the last forwarded message are kept across calls so that
 * repeated 0x0e messages can be dropped.
 */
package com.draronex.diagnosis;

import android.util.Log;

import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.draronex.common.ByteUtils;
import com.draronex.common.MiscUtils;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

public class PtMsgProcessor extends DiagnosisProcessor {
    private static final String TAG = "PTMSG";
    private ByteUtils.Finder finder;
    /**
     * Flag and item index of the last message passed on; onEnter does not reset them, so duplicate
     * detection also spans re-entry.
     */
    int flag , index;

    protected PtMsgProcessor(int ptType) {
        super(ptType);
    }

    /**
     * Set by the first ESC key and cleared at the next 0x0e/0x0f unlock, which then reports
     * KEY_ESC instead of KEY_NONE.
     */
    private boolean isEscPressed;

    @Override
    protected void onEnter(int fromType) {
        isEscPressed = false;
    }

    @Override
    protected void onProcess(SharedMessage message) {
        int mark = message.getHeader().getFixedHeader().getFlag();
        if (mark == 0x0f || mark == 0x0e) {
            if (isEscPressed) {
                DiagnoseUtils.getInstance().shareUnlock(SharedMessage.KEY_ESC);
            } else {
                DiagnoseUtils.getInstance().shareUnlock(SharedMessage.KEY_NONE);
            }
            if (isEscPressed) {
                isEscPressed = false;
            }

        }
        if (mark != 0x10) {
            processMessageMsg(message);
        }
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
        // The first ESC is held until the next 0x0e/0x0f message instead of unlocking now. A
        // second ESC while one is pending, or any other key, unlocks the platform at once with
        // that key.
        if (!isEscPressed && userInput.getKey() == SharedMessage.KEY_ESC) {
            isEscPressed = true;
            return true;
        } else {
            DiagnoseUtils.getInstance().shareUnlock(userInput.getKey());
        }

        return true;
    }

    private void processVinDetailMsg(SharedMessage message) {
        int flag = message.getHeader().getFixedHeader().getFlag();
        String title = message.getHeader().getTitle();
        if (finder == null) {
            finder = new ByteUtils.Finder();
        }
        finder.setSource(message.getBody(), message.getBodyIndex());
        DiagnoseUtils.getInstance().shareUnlock(1);
    }


    private void processMessageMsg(SharedMessage message) {
        DiagnosisMessage senderMsg = MessageUtils.getInstance().getMessage();
        MessageMessage messageMsg = new MessageMessage();
        String title = message.getHeader().getTitle();
        int flag = message.getHeader().getFixedHeader().getFlag();
        int index = message.getHeader().getFixedHeader().getItemIndex();
        // skip a repeated 0x0e message with the same index
        if (flag == 0x0e && (this.flag == flag && this.index == index)){
            return;
        }
        // Recorded before the sender check, so a message counts as seen even when the app has no
        // receiver for it.
        this.flag = flag;this.index = index;
        messageMsg.flag = flag;
        messageMsg.index = index;
        if (finder == null) {
            finder = new ByteUtils.Finder();
        }
        finder.setSource(message.getBody(), message.getBodyIndex());
        String text = finder.nextCString("UTF-8");
        messageMsg.text = MiscUtils.filter(text);
        messageMsg.title = title;

        LogUtil.d(TAG, title + ":" + text);
        BleConnector.getInstance().debugLog("APPLog","Pt_Msg 接收数据 -》" + title + ":" + text);
        AppMessage msgRet = new AppMessage();
        msgRet.setBody(new Gson().toJson(messageMsg));
        msgRet.setCode(4);
        Log.e(TAG, new Gson().toJson(msgRet));
        // The text is logged first; with no pending app receiver it is only logged and not
        // delivered.
        if (senderMsg == null) {
            LogUtil.e(TAG, "消息异常");
            return;
        }
        senderMsg.setResultNoClose(msgRet);
    }
}
