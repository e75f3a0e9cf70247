/*
 * Turns a version-list page message into a VersionMessage for the front end, and sends the user's
 * button choice back to the diagnosis side. onProcess reads the header's title, flag, item count,
 * button bits and state, then walks the body with one Finder: first a name/value string pair per
 * item, then any up/down button labels. It sends the result as JSON with code 8 through
 * DiagnosisMessage. It keeps the message in lastSharedMessage, so onUserInput can write the chosen
 * key and focus into that header and reply. onEnter and onExit clear both cached fields, so input
 * is only meaningful after onProcess has run on the current page.
 */
package com.draronex.diagnosis;

import android.util.Log;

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

import java.util.ArrayList;
import java.util.List;

public class PtVerProcessor extends DiagnosisProcessor {

    /**
     * The last page message seen; onUserInput changes its header and serialises it as the reply.
     */
    private SharedMessage lastSharedMessage;
    /**
     * Reused across onProcess calls while the page stays current; items and buttons are replaced
     * on each call.
     */
    private DiagnosticMessage.VersionMessage lastVersionMessage;

    protected PtVerProcessor(int ptType) {
        super(ptType);
    }

    @Override
    protected void onEnter(int lastPtType) {
        lastSharedMessage = null;
        lastVersionMessage = null;
    }

    @Override
    protected void onExit(int ptType) {
        lastSharedMessage = null;
        lastVersionMessage = null;
    }

    @Override
    protected void onProcess(SharedMessage message) {
        this.lastSharedMessage = message;
        if (lastVersionMessage == null) {
            lastVersionMessage = new DiagnosticMessage.VersionMessage();
            lastVersionMessage.items = null;
        }
        lastVersionMessage.title = message.getHeader().getTitle();
        List<DiagnosticMessage.DTCMessage.ButtonItem> gModelMenuButtonItems = new ArrayList<>();
        // A flag above zero marks the items as selectable.
        lastVersionMessage.canSelectItem = message.getHeader().getFixedHeader().getFlag() > 0;
        int item_count = message.getHeader().getFixedHeader().getItemCount();
        lastVersionMessage.items = new DiagnosticMessage.VersionMessage.VersionItem[item_count];
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        // Each item takes two consecutive C-strings, name then value. A failure leaves that slot
        // null, and the Finder continues from wherever it stopped, so later items and labels read
        // on from there.
        for (int i = 0; i < item_count; i++) {
            try {
                DiagnosticMessage.VersionMessage.VersionItem versionItem
                        = new DiagnosticMessage.VersionMessage.VersionItem();
                versionItem.name = finder.nextCString("UTF-8");
                versionItem.value = finder.nextCString("UTF-8");
                lastVersionMessage.items[i] = versionItem;
            } catch (Exception ex) {
            }
        }
        // Bit 0x01 adds an up button (key 65504) and bit 0x02 a down button (key 65505). The up
        // label is read first, so with button value 3 the body holds the up label and then the
        // down label after the items.
        int menuButton = message.getHeader().getFixedHeader().getButton();
        boolean hasDownV = (menuButton & 0x02) > 0;
        boolean hasUpV = (menuButton & 0x01) > 0;
        if (hasUpV) {
            DiagnosticMessage.DTCMessage.ButtonItem item = new DiagnosticMessage.DTCMessage.ButtonItem();
            item.text = finder.nextCString("UTF-8");
            item.mask = 0;
            item.enabled = true;
            item.key = 65504;
            gModelMenuButtonItems.add(item);
        } //end hasUpV
        if (hasDownV) {
            DiagnosticMessage.DTCMessage.ButtonItem item = new DiagnosticMessage.DTCMessage.ButtonItem();
            item.text = finder.nextCString("UTF-8");
            item.mask = 0;
            item.enabled = true;
            item.key = 65505;
            gModelMenuButtonItems.add(item);
        } //end hasDownV

        // A positive state gives two buttons, OK sending KEY_OK and Cancel sending KEY_ESC.
        if (message.getHeader().getFixedHeader().getState() > 0) {
            DiagnosticMessage.DTCMessage.ButtonItem item2 = new DiagnosticMessage.DTCMessage.ButtonItem();
            item2.text = "R.text.OK";
            item2.mask = 0;
            item2.enabled = true;
            item2.key = SharedMessage.KEY_OK;
            gModelMenuButtonItems.add(item2);
            //-------//
            DiagnosticMessage.DTCMessage.ButtonItem item3 = new DiagnosticMessage.DTCMessage.ButtonItem();
            item3.text = "R.text.Cancel";
            item3.mask = 0;
            item3.enabled = true;
            item3.key = SharedMessage.KEY_ESC;
            gModelMenuButtonItems.add(item3);
        } else {
            // 只展示一个确定按钮，按键值与取消相同
            DiagnosticMessage.DTCMessage.ButtonItem item2 = new DiagnosticMessage.DTCMessage.ButtonItem();
            item2.text = "R.text.OK";
            item2.mask = 0;
            item2.enabled = true;
            item2.key = SharedMessage.KEY_ESC;
            gModelMenuButtonItems.add(item2);
        }
        // The state branch above adds at least one button, so buttons is set on every call.
        if (gModelMenuButtonItems.size() > 0) {
            DiagnosticMessage.DTCMessage.ButtonItem[] itemBtnViews
                    = new DiagnosticMessage.DTCMessage.ButtonItem[gModelMenuButtonItems.size()];
            gModelMenuButtonItems.toArray(itemBtnViews);
            lastVersionMessage.buttons = itemBtnViews;
            gModelMenuButtonItems.clear();
        }
        DiagnosisMessage diagnosisMessage =
                (DiagnosisMessage) MessageUtils.getInstance().getMessage(DiagnosisMessage.class.getName());
        // The JSON is built and logged before the DiagnosisMessage check. When that lookup is
        // null, the result is dropped but lastSharedMessage is still kept for input.
        AppMessage resultMessage = new AppMessage();
        resultMessage.setBody(new Gson().toJson(lastVersionMessage));
        resultMessage.setCode(8);
        Log.e("TAG", new Gson().toJson(resultMessage));
        if (diagnosisMessage == null) {
            LogUtil.e("TAG", "消息异常");
            return;
        }
        diagnosisMessage.setResultNoClose(resultMessage);
    }

    @Override
    protected void onProcessDummy(SharedMessage message) {
        onProcess(message);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // The first parameter, if any, is parsed as the focus index; Integer.valueOf throws on
        // non-numeric text.
        boolean hasArgs = userInput.getParameters() != null && userInput.getParameters().length > 0;
        if (hasArgs)
            lastSharedMessage.getHeader().getFixedHeader().setFocusIndex(Integer.valueOf(userInput.getParameters()[0]));
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());

        ByteBuf byteBuf = DiagnoseUtils.getInstance().getByteBuf();
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
        // Header changes are serialised into the shared buffer and sent as the reply. Returning
        // true means V1DiagnosisProcessor never holds this input back.
        lastSharedMessage.writeBuffer(byteBuf);
        byte[] sendBytes = ByteBufUtil.getBytes(byteBuf);
        DiagnoseUtils.getInstance().reply(sendBytes);
        return true;
    }
}
