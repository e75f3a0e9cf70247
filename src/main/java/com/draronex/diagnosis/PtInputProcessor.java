/*
 * Shows a single-field text entry screen for the diagnosis stream and sends the user's text back
 * in the stored message. onProcess picks the field's input type from the header flag and reads the
 * prompt and default value from the body. It then hands the screen to the app as Gson JSON with
 * code 5. onUserInput replies only for a fixed set of header types, replacing the body with the
 * entered text and echoing the key as the selected index.
 */
package com.draronex.diagnosis;

import android.util.Log;

import com.google.gson.Gson;
import com.draronex.common.ACache;
import com.draronex.common.ByteUtils;
import com.draronex.common.ContextHolder;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * 处理 PT_Input 类型的消息
 */
public class PtInputProcessor extends DiagnosisProcessor {
    private InputMessage lastInputMessage;
    /**
     * onProcess sets this and both enter and exit clear it, so onUserInput needs a screen
     * processed in between.
     */
    private SharedMessage lastSharedMessage;

    @Override
    protected void onEnter(int prevType) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    @Override
    protected void onExit(int nextType) {
        lastSharedMessage = null;
        lastInputMessage = null;
    }

    protected PtInputProcessor(int type) {
        super(type);
    }

    @Override
    protected void onProcess(SharedMessage sharedMessage) {
        lastSharedMessage = sharedMessage;
        lastInputMessage = new InputMessage();
        lastInputMessage.fields = new InputMessage.InputField[1];
        lastInputMessage.fields[0] = new InputMessage.InputField();
        lastInputMessage.title = sharedMessage.getHeader().getTitle();
        int flag = sharedMessage.getHeader().getFixedHeader().getFlag();
        // Flag P is treated as hex input by remapping it to a value already in the hex case below.
        if (flag == 80)//P
        {
            flag = 88;
        }
        // The upper and lower case letters of each flag map to the same field type; any flag not
        // listed falls back to TEXT, the same as the explicit TEXT case.
        if (flag == 68 || flag == 100 || flag == 78 || flag == 110 || flag == 70 || flag == 102)//D,N,F 只允许出现数字
        {
            lastInputMessage.fields[0].fieldType = InputMessage.FieldType.NUMERIC;
        } else if (flag == 88 || flag == 120 || flag == 72 || flag == 104) //x,h  16进制
        {
            lastInputMessage.fields[0].fieldType = InputMessage.FieldType.HEX;
        } else if (flag == 65 || flag == 97 || flag == 67 || flag == 99) //a,c  数字英文
        {
            lastInputMessage.fields[0].fieldType = InputMessage.FieldType.NUMERICANDCHARACTER;
        } else if (flag == 86 || flag == 118 || flag == 42 || flag == 63)
        {
            lastInputMessage.fields[0].fieldType = InputMessage.FieldType.TEXT;
        } else {
            lastInputMessage.fields[0].fieldType = InputMessage.FieldType.TEXT;
        }
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        try {
            // The body holds the prompt and then the default value as C strings; the default also
            // becomes the first selection. If a read throws, the fields parsed so far are still
            // sent.
            lastInputMessage.fields[0].fieldText = finder.nextCString("UTF-8");
            lastInputMessage.fields[0].defaultValue = new String[1];
            lastInputMessage.fields[0].defaultValue[0] = finder.nextCString("UTF-8");
            lastInputMessage.fields[0].selectedValue = lastInputMessage.fields[0].defaultValue[0];
            lastInputMessage.fields[0].enabled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }


        DiagnosisMessage message = (DiagnosisMessage) MessageUtils.getInstance().getMessage(DiagnosisMessage.class.getName());


        AppMessage pr = new AppMessage();
        pr.setBody(new Gson().toJson(lastInputMessage));
        // Without a registered DiagnosisMessage, the screen is only logged and never reaches the
        // app.
        pr.setCode(5);
        Log.e("TAG", new Gson().toJson(pr));
        if (message == null) {
            Log.e("TAG", "消息异常");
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
        // Only the header types listed below produce a reply; for any other type the input is
        // refused and nothing is sent.
        int type = lastSharedMessage.getHeader().getFixedHeader().getType();

        if (type == 5
                || type == 6
                || type == 7
                || type == 18
                || type == 17
                || type == 19) {
            // The locale string saved in ACache is passed on to body building.
            String bink = ACache.get(ContextHolder.getContext()).getAsString("key_save_Locale");
            return processSingleInput(userInput.getKey(), userInput.getParameters(), bink);
        }
        return false;

    }

    private boolean processSingleInput(int key, String[] parameters, String bink) {
        boolean hasParam = parameters != null && parameters.length > 0;

        // With no parameters, or with the escape key, the stored body stays as received and only
        // the key is written back.
        if (hasParam && (key != SharedMessage.KEY_ESC)) { // 不处理 0xFFFC 按键，即 返回键。

            byte[] body = buildCStringBody(parameters[0], bink);
            // A null from buildCStringBody is replaced by one zero byte, so an empty string is
            // still sent.
            if (body == null) {
                body = new byte[]{0};
            }

            if (body != null) {
                lastSharedMessage.setBody(body);
            } else {
                return false;
            }
        }

        ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        lastSharedMessage.writeBuffer(buf);
        byte[] reply = ByteBufUtil.getBytes(buf);

        DiagnoseUtils.getInstance().reply(reply);
        return true;
    }




}
