/*
 * Turns a fault-code page from the device into a DTCMessage for the app and sends the user's
 * button presses back. onProcess parses item rows, button labels and per-item state bytes from the
 * body, then serialises the result with fastjson as code 9 and passes it to DiagnosisMessage
 * without closing. The last SharedMessage and DTCMessage are kept between calls and cleared on
 * enter and exit. onUserInput relies on the saved message, so it must follow an onProcess call.
 * Both methods are synchronized on the instance, so parsing and replies do not overlap.
 */
package com.draronex.diagnosis;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.common.ByteUtils;
import com.draronex.model.DiagnosticMessage.DTCMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 故障码布局
 */
public class PtDtcProcessor extends DiagnosisProcessor {

    /**
     * Reused across onProcess calls within one enter/exit span; button fields are only assigned
     * when their bit is set, so a button from an earlier message stays on it.
     */
    private DTCMessage lastDTCMessage;
    private SharedMessage lastSharedMessage;
    protected PtDtcProcessor(int componentType) {
        super(componentType);
    }

    @Override
    protected void onEnter(int componentType) {
        lastSharedMessage = null;
        lastDTCMessage = null;
    }

    @Override
    protected void onExit(int componentType) {
        lastSharedMessage = null;
        lastDTCMessage = null;
    }

    @Override
    synchronized protected void onProcess(SharedMessage msg) {
        if(lastDTCMessage == null)
            lastDTCMessage = new DTCMessage();

        lastSharedMessage = msg;

        lastDTCMessage.title = msg.getHeader().getTitle();
        // Each item is four C-strings: name, text, state and help.
        int itemCount = msg.getHeader().getFixedHeader().getItemCount();
        lastDTCMessage.items = new DTCMessage.DTCItem[itemCount];

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(msg.getBody(), msg.getBodyIndex());

        for (int i = 0; i < itemCount; ++i) {
            // A read failure leaves that item partly filled and moves on with the cursor where it
            // stopped.
            try{
                lastDTCMessage.items[i] = new DTCMessage.DTCItem();
                lastDTCMessage.items[i].name = finder.nextCString("UTF-8");
                lastDTCMessage.items[i].text = finder.nextCString("UTF-8");
                lastDTCMessage.items[i].state = finder.nextCString("UTF-8");
                lastDTCMessage.items[i].help = finder.nextCString("UTF-8");
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        // One string is skipped before the four labels. Mask bit 0x02 maps to erase, 0x04 to
        // freeze frame, and 0x08 and 0x10 to user buttons with keys 0xffe0 and 0xffe1; 0x1e is
        // these four together and bit 0x01 is not used. Example: 0x06 creates erase and freeze
        // only, and empty labels take defaults. These reads sit outside any try.
        int buttons = msg.getHeader().getFixedHeader().getButton();
        finder.nextCString("UTF-8");
        String button1 = finder.nextCString("UTF-8");
        String button2 = finder.nextCString("UTF-8");
        String button3 = finder.nextCString("UTF-8");
        String button4 = finder.nextCString("UTF-8");
        if((buttons & 0x1e) > 0){
            if((buttons & 0x02) > 0){
                lastDTCMessage.erase = new DTCMessage.ButtonItem();
                lastDTCMessage.erase.key = SharedMessage.KEY_ERASEDTC;
                lastDTCMessage.erase.text = TextUtils.isEmpty(button1) ? "Erase" : button1;
                lastDTCMessage.erase.enabled = false;
            }
            if((buttons & 0x04) > 0){
                lastDTCMessage.freeze = new DTCMessage.ButtonItem();
                lastDTCMessage.freeze.key = SharedMessage.KEY_FREEZEFRAME;
                lastDTCMessage.freeze.text = TextUtils.isEmpty(button2) ? "Freeze" : button2;
                lastDTCMessage.freeze.enabled = false;
            }
            if((buttons & 0x08) > 0){
                lastDTCMessage.user1 = new DTCMessage.ButtonItem();
                lastDTCMessage.user1.key = 0xffe0;
                lastDTCMessage.user1.text = TextUtils.isEmpty(button3) ? "Button1" : button3;
                lastDTCMessage.user1.enabled = false;
            }
            if((buttons & 0x10) > 0){
                lastDTCMessage.user2 = new DTCMessage.ButtonItem();
                lastDTCMessage.user2.key = 0xffe1;
                lastDTCMessage.user2.text = TextUtils.isEmpty(button4) ? "Button2" : button4;
                lastDTCMessage.user2.enabled = false;
            }
        }

        // 每项跳过两个字节
        for (int i = 0; i < itemCount; ++i) {
            finder.nextByte();
            finder.nextByte();
        }

        int btnMask = 0;
        // 每个 flag 跳过两个字节
        for (int i = 0; i < msg.getHeader().getFixedHeader().getFlag(); i++){
            finder.nextByte();
            finder.nextByte();
        }

        // With header state 1, each item gets one unsigned byte, 0 to 255, as its button mask; any
        // other state gives every item mask 0 and reads nothing.
        for (int i = 0; i < itemCount; ++i) {
            if(msg.getHeader().getFixedHeader().getState() == 1){
                btnMask = finder.nextByte() & 0xFF;
            }else{
                btnMask = 0;
            }
            // 按钮状态
            lastDTCMessage.items[i].btnMask = btnMask;
        }

        // Sent with code 9; a null DiagnosisMessage drops the page without a log.
        AppMessage message = new AppMessage();
        message.setBody(JSON.toJSONString(lastDTCMessage));
        message.setCode(9);

        DiagnosisMessage diagnosis = MessageUtils.getInstance().getMessage();
        if(diagnosis != null)
            diagnosis.setResultNoClose(message);
    }

    @Override
    protected void onProcessDummy(SharedMessage msg) {
        onProcess(msg);
    }

    @Override
    synchronized protected  boolean onUserInput(UserInput input) {
        boolean bHandled = false;

        // Negative keys are reported as handled without sending anything.
        if(input.getKey() < 0){
            return true;
        }

        // With parameters, the two user buttons and freeze frame set the focus index from the
        // first parameter parsed as an integer; a non-numeric value throws NumberFormatException.
        // Erase and other keys skip this.
        boolean bSetFormItems = input.getParameters() != null && input.getParameters().length > 0;
        if(bSetFormItems){
            switch(input.getKey()){
                case 0xffe0:
                case 0xffe1:
                case SharedMessage.KEY_FREEZEFRAME:
                    lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(input.getParameters()[0]));
                    bHandled = true;
                    break;
            }
        }

        // The pressed key becomes the selected index and the saved message is sent back to the
        // device; every non-negative key returns true.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
        ByteBuf buffer = DiagnoseUtils.getInstance().getByteBuf();
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
        lastSharedMessage.writeBuffer(buffer);
        byte[] bytes = ByteBufUtil.getBytes(buffer);
        DiagnoseUtils.getInstance().reply(bytes);
        bHandled = true;

        return bHandled;
    }
}
