/*
 * Converts a grid page from the device into a title plus rows of three text columns, sends it to
 * the app as JSON with code 2, and echoes the user's choice back to the device. onProcess saves
 * the message for onUserInput, which needs a prior onProcess because onEnter and onExit clear it.
 */
package com.draronex.diagnosis;

import com.google.gson.Gson;
import com.draronex.common.ByteUtils;
import com.draronex.model.DiagnosticMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.draronex.utils.MiscUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 表格页面
 */
public class PtGridProcessor extends DiagnosisProcessor {

    protected PtGridProcessor(int componentType){
        super(componentType);
    }

    @Override
    protected void onEnter(int componentType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int componentType) {
        lastSharedMessage = null;
    }

    /** 手机端接收返回数据 */
    @Override
    protected void onProcess(SharedMessage msg) {
        // Saved before the DiagnosisMessage null check, so input can still be sent back even when
        // the page was not delivered.
        lastSharedMessage = msg;

        // 此对象封装 title 与 rows 两项
        DiagnosticMessage.GridMessage gridMessage = new DiagnosticMessage.GridMessage();

        gridMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(msg.getHeader().getTitle());

        int itemCount = msg.getHeader().getFixedHeader().getItemCount();
        gridMessage.rows = new DiagnosticMessage.GridMessage.GridRow[itemCount];

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(msg.getBody(), msg.getBodyIndex());

        // 每行三列
        for (int i = 0; i < itemCount; ++i) {
            try{

                DiagnosticMessage.GridMessage.GridRow line = new DiagnosticMessage.GridMessage.GridRow();
                line.cols = new String[3];
                // Each cell goes through MiscUtils cleanup. A read failure leaves that row null in
                // the array, and the next row reads from where the cursor stopped.
                for (int ii = 0; ii < 3; ++ii)
                    line.cols[ii] = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));

                gridMessage.rows[i] = line;
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        String jsonString = gridMessage.toJsonString();
        DiagnosisMessage diagnosis = MessageUtils.getInstance().getMessage();
        AppMessage message = new AppMessage();
        message.setBody(jsonString);

        // 消息类型
        message.setCode(2);
        // Logged before the null check, so a page that is dropped is still logged.
        LogUtil.e("PT_GRID",new Gson().toJson(message));
        if(diagnosis == null){
            LogUtil.e("PT_GRID","PT_GRID - 消息异常");
            return;
        }

        // 控制前端页面显示
        diagnosis.setResultNoClose(message);
    }

    @Override
    protected void onProcessDummy(SharedMessage msg) {
        onProcess(msg);
    }

    /** 发送用户输入 */
    @Override
    protected boolean onUserInput(UserInput input) {
        // The chosen key becomes the selected index, and the stored message is serialised again
        // and sent; the call returns true unless an exception is thrown.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
        ByteBuf buffer = DiagnoseUtils.getInstance().getByteBuf();
        lastSharedMessage.writeBuffer(buffer);
        byte[] bytes = ByteBufUtil.getBytes(buffer);
        // 进行发送
        DiagnoseUtils.getInstance().reply(bytes);

        return true;
    }

    private SharedMessage lastSharedMessage;
}
