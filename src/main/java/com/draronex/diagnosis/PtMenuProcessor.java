/*
 * Turns a menu screen from the diagnosis stream into a list of item strings for the app and sends
 * the chosen key back. onProcess keeps the message, reads one C string per header item, and
 * delivers the menu as Gson JSON with code 1. onUserInput sets the key as the selected index,
 * re-encodes the stored message and replies.
 */
package com.draronex.diagnosis;

import com.google.gson.Gson;
import com.draronex.common.ByteUtils;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 处理 PT_MENU 类型的消息
 */
public class PtMenuProcessor extends DiagnosisProcessor {
    /**
     * Neither enter nor exit clears this, so it holds the latest menu until another menu is
     * processed.
     */
    private SharedMessage lastSharedMessage;

    @Override
    protected void onEnter(int prevType) {

    }

    @Override
    protected void onExit(int nextType) {

    }

    protected PtMenuProcessor(int type) {
        super(type);
    }

    @Override
    protected void onProcess(SharedMessage sharedMessage) {

        lastSharedMessage = sharedMessage;
        int itemsCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        String title = sharedMessage.getHeader().getTitle();
        LogUtil.d("PtMenu", title);
        MenuMessage message_ = new MenuMessage();
        message_.title = title;
        message_.items = new String[itemsCount];
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        for (int i = 0; i < itemsCount; i++) {
            try {
                String item = finder.nextCString("UTF-8");
                LogUtil.d("PtMenu", item);
                // Text from the first '<' onward is dropped; e.g. "Engine<2>" becomes "Engine". A
                // failed read leaves that item null.
                if (!StringUtils.isNull(item) && item.contains("<"))
                {
                    item = item.substring(0, item.indexOf("<"));
                }
                message_.items[i] = item;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        DiagnosisMessage message = (DiagnosisMessage) MessageUtils.getInstance().getMessage(DiagnosisMessage.class.getName());
        AppMessage pr = new AppMessage();
        pr.setBody(new Gson().toJson(message_));
        pr.setCode(1);
        LogUtil.e("TAG",new Gson().toJson(pr));
        if (message == null) {
            LogUtil.e("TAG","消息异常");
        } else {
            message.setResultNoClose(pr);
        }
    }

    @Override
    protected void onProcessDummy(SharedMessage sharedMessage) {
        onProcess(sharedMessage);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Needs an earlier onProcess; any key, escape included, is sent back as given and reported
        // as handled.
        ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
        lastSharedMessage.writeBuffer(buf);
        byte[] reply = ByteBufUtil.getBytes(buf);
        DiagnoseUtils.getInstance().reply(reply);

        return true;
    }
}
