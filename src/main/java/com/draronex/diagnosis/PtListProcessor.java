/*
 * Presents a multi-select list from the diagnosis stream and encodes the user's choices as
 * numbered selections. onProcess reads one C string per header item plus a 16-bit maximum
 * selection count, and sends them to the app with code 13. onUserInput writes only the stored
 * header, then a 16-bit count of chosen items and one 16-bit value per parameter, and replies
 * through DiagnoseUtils.
 */
package com.draronex.diagnosis;

import com.alibaba.fastjson.JSON;
import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.draronex.common.ByteUtils;
import com.draronex.model.DiagnosticMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 处理 PT_List 类型的消息
 */
public class PtListProcessor extends DiagnosisProcessor {
    /**
     * onEnter creates this only when it is null and onExit drops it, so onProcess depends on
     * onEnter having run first.
     */
    private DiagnosticMessage.ListMessage lastListMessage;
    private SharedMessage lastSharedMessage;

    @Override
    protected void onEnter(int prevType) {
        lastSharedMessage = null;
        if (lastListMessage == null) {
            lastListMessage = new DiagnosticMessage.ListMessage();
        }
    }

    @Override
    protected void onExit(int nextType) {
        lastListMessage = null;
        lastSharedMessage = null;
    }

    protected PtListProcessor(int type) {
        super(type);
    }

    @Override
    protected void onProcess(SharedMessage sharedMessage) {
        lastSharedMessage = sharedMessage;
        lastListMessage.title = sharedMessage.getHeader().getTitle();
        int itemsCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
        lastListMessage.items = new String[itemsCount];
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());
        // A string that fails to read stays null and the loop goes on; the maximum selection count
        // is read after the last item.
        for (int i = 0; i < itemsCount; i++) {
            try {
                lastListMessage.items[i] = finder.nextCString("UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        lastListMessage.maxSelectedNum = finder.nextShort();

        String body = JSON.toJSONString(lastListMessage);

        DiagnosisMessage message = (DiagnosisMessage) MessageUtils.getInstance().getMessage(DiagnosisMessage.class.getName());
        AppMessage pr = new AppMessage();
        pr.setBody(body);
        pr.setCode(13);
        String str = new Gson().toJson(pr);
        BleConnector.getInstance().debugLog("APPLog", "PT_LIST -》 " + str);
        LogUtil.e("PT_LIST", str);
        if (message == null) {
            LogUtil.e("PT_LIST", "消息异常");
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
        int key = userInput.getKey();
        // Negative keys are accepted without any reply being sent.
        if (key < 0) {
            return true;
        }

        int[] parameters = userInput.getIntParameters();

        int maxSelect = 0;
        // No parameters means nothing is chosen: every item is sent as 0, the key becomes KEY_ESC
        // and the count stays 0.
        if (parameters == null || parameters.length == 0){
            // 全不选
            int count = lastListMessage.items.length;
            parameters = new int[count];
            for (int i = 0; i < count; i++){
                parameters[i] = 0;
            }

            key = SharedMessage.KEY_ESC;
        } else {
            // 序号必须按照所有已选项根据现有顺序依次递增赋值

            for (int i : parameters){
                // The number of positive entries becomes the selection count written before the
                // values.
                if (i > 0){
                    maxSelect++;
                }
            }
        }

        ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        // Only the header is re-encoded; the count and values written next stand in place of the
        // old body.
        lastSharedMessage.getHeader().writeBuffer(buf);
        buf.writeShort(maxSelect);
        int select = 1;
        // Positive entries are renumbered 1, 2, 3 in list order and zeros are kept; e.g. {0, 5, 3,
        // 0, 1} gives count 3 and values {0, 1, 2, 0, 3}.
        for (int i = 0; i < parameters.length; i++){
            if (parameters[i] > 0){
                parameters[i] = select;
                select += 1;
            }
            buf.writeShort(parameters[i]);
        }

        LogUtil.e("HTL", "parameters --> " + new Gson().toJson(parameters));
        byte[] reply = ByteBufUtil.getBytes(buf);

        DiagnoseUtils.getInstance().reply(reply);

        return true;
    }
}
