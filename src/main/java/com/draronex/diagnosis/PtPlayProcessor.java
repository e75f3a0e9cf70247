/*
 * Converts a platform table message into a code-15 PlayMessage for the app and replies with the
 * user's row choice. onProcess reads the column layout and then the row cells from the body, keeps
 * the raw message, and posts the table as fastjson JSON. onUserInput writes the key into that
 * stored message's selected index and sends the message back. The stored message is cleared on
 * enter and exit, so input needs a prior onProcess call.
 */
package com.draronex.diagnosis;

import com.alibaba.fastjson.JSON;
import com.peldatix.obdbluetooth.BleConnector;
import com.draronex.common.ByteUtils;
import com.draronex.model.DiagnosticMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public class PtPlayProcessor extends DiagnosisProcessor {
    private SharedMessage lastSharedMessage;
    protected PtPlayProcessor(int ptType) {
        super(ptType);
    }

    @Override
    protected void onEnter(int fromType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int toType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(SharedMessage message) {
        lastSharedMessage = message;
        DiagnosticMessage.PlayMessage playMessage = new DiagnosticMessage.PlayMessage();
        playMessage.title = message.getHeader().getTitle();
        // The header item index holds the column count and the item count holds the row count.
        int colCnt = message.getHeader().getFixedHeader().getItemIndex();
        int rowCnt = message.getHeader().getFixedHeader().getItemCount();
        playMessage.columns = new DiagnosticMessage.PlayMessage.Column[colCnt];
        playMessage.rows = new DiagnosticMessage.PlayMessage.Row[rowCnt];
        // parse columns
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        float widthSum = 0;
        for (int i = 0; i < colCnt; i++) {
            DiagnosticMessage.PlayMessage.Column column = new DiagnosticMessage.PlayMessage.Column();
            // Each column is a short width weight followed by a short alignment code (1 centre, 2
            // right, anything else left). A zero weight becomes 1 so every column keeps some
            // width.
            column.widthScale = finder.nextShort();
            if (column.widthScale == 0) {
                column.widthScale = 1;
            }
            int align = finder.nextShort();
            switch (align) {
                case 1:
                    column.alignment = DiagnosticMessage.PlayMessage.Alignment.CENTER;
                    break;
                case 2:
                    column.alignment = DiagnosticMessage.PlayMessage.Alignment.RIGHT;
                    break;
                default:
                    column.alignment = DiagnosticMessage.PlayMessage.Alignment.LEFT;
                    break;
            }
            widthSum += column.widthScale;
            playMessage.columns[i] = column;
        }
        // Weights become fractions of their total: weights 2, 1, 1 sum to 4 and give 0.5, 0.25,
        // 0.25. With no columns the loop is skipped, so no division happens.
        for (int i = 0; i < colCnt; i++) {
            playMessage.columns[i].widthScale = playMessage.columns[i].widthScale / widthSum;
        }

        // parse rows
        for (int i = 0; i < rowCnt; i++) {
            // Cells follow the column data row by row, colCnt UTF-8 C strings per row.
            DiagnosticMessage.PlayMessage.Row row = new DiagnosticMessage.PlayMessage.Row();
            row.cols = new String[colCnt];
            for (int j = 0; j < colCnt; j++) {
                row.cols[j] = finder.nextCString("UTF-8");
            }
            playMessage.rows[i] = row;
        }

        // Header flag 1 asks the app to report row selection; only then is the header's selected
        // index copied.
        playMessage.notifyWhenSelectRow = message.getHeader().getFixedHeader().getFlag() == 1;
        if (playMessage.notifyWhenSelectRow) {
            playMessage.selectedIndex = message.getHeader().getFixedHeader().getSelectedIndex();
        }
        // The index is clamped to the last row: 7 with 5 rows becomes 4, and with no rows it
        // becomes -1.
        if (playMessage.selectedIndex >= rowCnt) {
            playMessage.selectedIndex = rowCnt - 1;
        }

        AppMessage msg = new AppMessage();
        msg.setBody(JSON.toJSONString(playMessage));
        BleConnector.getInstance().debugLog("APPLog","原厂故障码结果返回 -》" + JSON.toJSONString(playMessage));
        msg.setCode(15);
        DiagnosisMessage senderMsg = MessageUtils.getInstance().getMessage();
        // Without a pending app receiver the table is dropped without a log entry.
        if(senderMsg != null){
            senderMsg.setResultNoClose(msg);
        }
    }

    @Override
    protected void onProcessDummy(SharedMessage message) {
        onProcess(message);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // The key becomes the selected index, and the whole stored message is serialised into a
        // platform ByteBuf and replied.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
        ByteBuf buffer = DiagnoseUtils.getInstance().getByteBuf();
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
        lastSharedMessage.writeBuffer(buffer);
        byte[] msgData = ByteBufUtil.getBytes(buffer);
        DiagnoseUtils.getInstance().reply(msgData);
        return true;
    }
}
