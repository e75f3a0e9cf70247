/*
 * Turns a hidden-function screen from the diagnosis stream into JSON for the app, then encodes the
 * user's answer into the same message and replies. onProcess keeps the incoming SharedMessage and
 * a reused HiddenFuncMessage, and parses the body in a fixed order with a ByteUtils.Finder: a
 * prompt, two byte arrays, one entry per header item count, a second prompt, and one entry per
 * header button count. onUserInput edits the stored message's header and body, re-encodes it with
 * writeBuffer and sends it through DiagnoseUtils. Both fields are cleared on enter and exit, so
 * onUserInput relies on an onProcess call in between.
 */
package com.draronex.diagnosis;

import com.alibaba.fastjson.JSON;
import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.draronex.common.ByteUtils;
import com.draronex.common.MiscUtils;
import com.draronex.model.DiagnosticMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 处理 PT_HIDDEN 类型的消息
 */
public class PtHiddenProcessor extends DiagnosisProcessor {
    private String TAG = PtHiddenProcessor.class.getSimpleName();
    /**
     * Reused across onProcess calls, with its fields cleared instead of the object being replaced;
     * onUserInput indexes its fields array to learn a field's type.
     */
    private DiagnosticMessage.HiddenFuncMessage lastHiddenFuncMessage;
    private SharedMessage lastSharedMessage;

    @Override
    protected void onEnter(int prevType) {
        lastHiddenFuncMessage = null;
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int nextType) {
        lastHiddenFuncMessage = null;
        lastSharedMessage = null;
    }

    protected PtHiddenProcessor(int type) {
        super(type);
    }

    @Override
    protected void onProcess(SharedMessage sharedMessage) {
        lastSharedMessage = sharedMessage;
        // Clearing every field first means nothing from the previous screen survives if parsing
        // stops partway.
        if(lastHiddenFuncMessage != null){
            lastHiddenFuncMessage.binData = null;
            lastHiddenFuncMessage.buttons = null;
            lastHiddenFuncMessage.fields = null;
            lastHiddenFuncMessage.dataSource = null;
            lastHiddenFuncMessage.prompt = null;
            lastHiddenFuncMessage.functionData = null;
            lastHiddenFuncMessage.title = null;
        } else {
            lastHiddenFuncMessage = new DiagnosticMessage.HiddenFuncMessage();
        }
        lastHiddenFuncMessage.title = sharedMessage.getHeader().getTitle();

        lastHiddenFuncMessage.functionData = new DiagnosticMessage.HiddenFuncMessage.FunctionData();
        lastHiddenFuncMessage.dataSource = new DiagnosticMessage.HiddenFuncMessage.DataSource();

        // The header's focus index becomes selectCount and its item index becomes selectIndex;
        // onUserInput can later write the item index back.
        lastHiddenFuncMessage.dataSource.selectCount = sharedMessage.getHeader().getFixedHeader().getFocusIndex();
        lastHiddenFuncMessage.dataSource.selectIndex = sharedMessage.getHeader().getFixedHeader().getItemIndex();

        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        try {
            // The read order must match the body layout exactly, because each Finder call moves
            // past what it consumed.
            lastHiddenFuncMessage.functionData.prompt = finder.nextCString("UTF-8");
            lastHiddenFuncMessage.functionData.hexContent = MiscUtils.byteArrayToHexString(finder.nextArray());

            lastHiddenFuncMessage.dataSource.hexContent = MiscUtils.byteArrayToHexString(finder.nextArray());

            int itemCount = sharedMessage.getHeader().getFixedHeader().getItemCount();
            lastHiddenFuncMessage.fields = new DiagnosticMessage.InputMessage.InputField[itemCount];

            for (int i = 0; i < itemCount; i++) {
                // Each field starts with a type byte: 0 is a checkbox and 1 is a list; any other
                // value ends the loop and leaves the remaining slots null.
                int type = finder.nextByte();
                DiagnosticMessage.InputMessage.InputField field = new DiagnosticMessage.InputMessage.InputField();

                if (type == 0) {
                    field.fieldType = DiagnosticMessage.InputMessage.FieldType.CHECKBOX;
                    // 跳过提示文本
                    finder.nextCString("UTF-8");
                    String chkboxText = finder.nextCString("UTF-8");

                    field.fieldText = chkboxText;
                    field.enabled = true;
                    // Any positive state byte maps to "1", and zero or negative maps to "0"; the
                    // enabled flag set above is overwritten by the trailing byte read after the
                    // branch.
                    field.defaultValue = new String[]{(finder.nextByte() > 0 ? "1" : "0")};
                } else if (type == 1) {
                    field.fieldType = DiagnosticMessage.InputMessage.FieldType.LIST;
                    field.fieldText = finder.nextCString("UTF-8");

                    // A list has a 16-bit option count, that many strings, then a 16-bit index of
                    // the selected option; e.g. count 3 with index 1 selects the second string,
                    // while an index outside the range throws and no screen is sent.
                    int listCount = finder.nextShort();

                    field.defaultValue = new String[(listCount)];
                    for (int k = 0; k < listCount; k++) {
                        field.defaultValue[k] = finder.nextCString("UTF-8");
                    }

                    field.selectedValue = field.defaultValue[finder.nextShort()];
                } else {
                    break;
                }

                field.enabled = finder.nextByte() > 0;

                lastHiddenFuncMessage.fields[i] = field;
            }

            lastHiddenFuncMessage.prompt = finder.nextCString("UTF-8");
            // The button count comes from the header, not the body; each button is a C string
            // followed by an enabled byte.
            int buttonCount = sharedMessage.getHeader().getFixedHeader().getButton();
            lastHiddenFuncMessage.buttons = new DiagnosticMessage.DTCMessage.ButtonItem[buttonCount];

            for (int j = 0; j < buttonCount; j++) {
                DiagnosticMessage.DTCMessage.ButtonItem item = new DiagnosticMessage.DTCMessage.ButtonItem();
                item.text = finder.nextCString("UTF-8");
                item.enabled = finder.nextByte() > 0;

                lastHiddenFuncMessage.buttons[j] = item;
            }

            // The screen goes to the app as fastjson text inside an AppMessage with code 22, and
            // Gson serializes it again for logging.
            String body = JSON.toJSONString(lastHiddenFuncMessage);

            DiagnosisMessage message = (DiagnosisMessage) MessageUtils.getInstance().getMessage(DiagnosisMessage.class.getName());
            AppMessage pr = new AppMessage();
            pr.setBody(body);
            pr.setCode(22);
            String str = new Gson().toJson(pr);
            BleConnector.getInstance().debugLog("APPLog", "刷隐藏 -》 " + str);
            LogUtil.e(TAG, str);
            if (message == null) {
                LogUtil.e(TAG, "消息异常");
            } else {
                message.setResultNoClose(pr);
            }
        } catch (Exception e) {
            // Any parse failure ends here, so no AppMessage is sent for that screen while
            // lastSharedMessage still holds it.
            e.printStackTrace();
        }
    }

    @Override
    protected void onProcessDummy(SharedMessage sharedMessage) {
        onProcess(sharedMessage);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Without parameters, neither key branch runs and only the selected index changes before
        // the stored message is sent again.
        boolean hasParam = userInput.getParameters() != null && userInput.getParameters().length > 0;
        if (hasParam) {
            // Key 0xFFEE only moves the header's item index to the first parameter;
            // Integer.valueOf throws on non-numeric text.
            if (userInput.getKey() == 0xFFEE) {
                lastSharedMessage.getHeader().getFixedHeader().setItemIndex(Integer.valueOf(userInput.getParameters()[0]));
            } else if (userInput.getKey() == 0xFFEF) {
                // For key 0xFFEF, the first parameter is a field index, which must lie within the
                // fields from the last onProcess, and the second parameter is the new value.
                int index = Integer.valueOf(userInput.getParameters()[0]);
                lastSharedMessage.getHeader().getFixedHeader().setItemIndex(index);

                DiagnosticMessage.InputMessage.FieldType fieldType = lastHiddenFuncMessage.fields[index].fieldType;

                // The body becomes three bytes: a type byte matching the parsed field (0 checkbox,
                // 1 list) and two value bytes.
                byte[] bytes = new byte[3];
                if (fieldType == DiagnosticMessage.InputMessage.FieldType.CHECKBOX) {
                    bytes[0] = 0;
                    bytes[1] = Integer.valueOf(userInput.getParameters()[1]) > 0 ? (byte) 1 : 0;
                    bytes[2] = 0;
                } else {
                    // A list choice is masked to 16 bits and written high byte first; e.g. 300 is
                    // 0x012C, giving {1, 0x01, 0x2C}.
                    int is = Integer.valueOf(userInput.getParameters()[1]) & 0xFFFF;
                    bytes[0] = 1;
                    bytes[1] = (byte) ((is & 0xFF00) >> 8);
                    bytes[2] = (byte) (is & 0xFF);
                }

                lastSharedMessage.setBody(bytes);
            }
        }

        // The pressed key is echoed as the selected index, then the whole stored message, with any
        // replaced body, is written to the pooled buffer and sent.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());

        ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(userInput.getKey());
        lastSharedMessage.writeBuffer(buf);
        byte[] reply = ByteBufUtil.getBytes(buf);

        DiagnoseUtils.getInstance().reply(reply);
        return true;
    }
}
