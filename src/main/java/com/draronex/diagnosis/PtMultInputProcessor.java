/*
 * Turns a platform input form into a code-6 app message and sends the user's answer back.
 * onProcess keeps the raw SharedMessage, parses its rows into text or list fields plus an optional
 * prompt, and posts the result as JSON. onUserInput later rewrites that same stored message and
 * replies with its serialised bytes. On OK it first gives the message a new body built from the
 * user's values, and it always sets the selected index. onEnter and onExit clear both stored
 * messages, so input is expected only after an onProcess call.
 */
package com.draronex.diagnosis;

import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.List;

public class PtMultInputProcessor extends DiagnosisProcessor {
    private SharedMessage lastSharedMessage;
    private InputMessage lastInputMessage;

    protected PtMultInputProcessor(int ptType) {
        super(ptType);
    }

    @Override
    protected void onEnter(int fromType) {
        this.lastSharedMessage = null;
        this.lastInputMessage = null;
    }

    @Override
    protected void onExit(int toType) {
        this.lastSharedMessage = null;
        this.lastInputMessage = null;
    }

    @Override
    protected void onProcess(SharedMessage message) {
        lastSharedMessage = message;
        InputMessage inputMsg = new InputMessage();
        inputMsg.title = message.getHeader().getTitle();
        // The header item count bounds the rows read. Each field row holds a label C string, a
        // value C string and a flag byte. A row whose label starts with @PROMPT carries the prompt
        // in its next string and ends the loop.
        int cnt = message.getHeader().getFixedHeader().getItemCount();
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        List<InputMessage.InputField> fieldList = new ArrayList<>();
        try {
            for (int idx = 0; idx < cnt; idx++) {
                String row = finder.nextCString("UTF-8");
                if (!row.startsWith("@PROMPT")) {
                    InputMessage.InputField field = new InputMessage.InputField();
                    field.fieldText = row;
                    row = finder.nextCString("UTF-8");
                    int flag = finder.nextByte() & 0xff;
                    if (row.indexOf("|") >= 0) {
                        field.fieldType = InputMessage.FieldType.LIST;

                        // items separated by '|', the selected one is prefixed with '@'
                        String[] items = TextUtils.split(row, "\\|");
                        // Example: "A|@|C" gives items [A, @, C], selectIndex 1 and itemList [A,
                        // C]; the bare marker makes the selected value itemList[1] = "C". For
                        // "A|@B|C" the selected value is B, which is not in the option list.
                        int selectIndex = -1;
                        List<String> itemList = new ArrayList<>();
                        for (int i = 0; i < items.length; i++) {
                            if (items[i].startsWith("@")) {
                                selectIndex = i;
                                if (items[i].length() > 1) {
                                    field.selectedValue = items[i].substring(1);
                                } else {
                                    field.selectedValue = "";
                                }
                            } else {
                                itemList.add(items[i]);
                            }
                        }
                        if (selectIndex > -1) {
                            if (TextUtils.isEmpty(field.selectedValue) && selectIndex < itemList.size()) {
                                field.selectedValue = itemList.get(selectIndex);
                            }
                        } else {
                            // Without an @ marker the first option is selected, or "" if there are
                            // no options.
                            if (itemList.size() > 0) {
                                field.selectedValue = itemList.get(0);
                            } else {
                                field.selectedValue = "";
                            }
                        }
                        field.defaultValue = new String[itemList.size()];
                        if (itemList.size() > 0) {
                            itemList.toArray(field.defaultValue);
                        }
                        // flag was masked to 0..255, so any nonzero byte enables the field.
                        field.enabled = flag > 0;
                        itemList.clear();
                    } else {
                        field.fieldType = InputMessage.FieldType.TEXT;
                        field.defaultValue = new String[]{row};
                        field.enabled = flag > 0;
                    }
                    fieldList.add(field);
                } else {
                    inputMsg.prompt = finder.nextCString("UTF-8");
                    break;
                }
            }
        } catch (Exception ee) {
            // A parse error stops the loop but keeps the fields read so far, so a partial form is
            // still sent.
            ee.printStackTrace();
        }
        inputMsg.fields = new InputMessage.InputField[fieldList.size()];
        if (inputMsg.fields.length > 0) {
            fieldList.toArray(inputMsg.fields);
        }
        this.lastInputMessage = inputMsg;
        // The receiver is looked up by DiagnosisMessage's class name; when none exists, the form
        // is only logged.
        DiagnosisMessage senderMsg = (DiagnosisMessage) MessageUtils.getInstance().getMessage(DiagnosisMessage.class.getName());
        AppMessage msg = new AppMessage();
        msg.setBody(new Gson().toJson(lastInputMessage));
        msg.setCode(6);
        Log.e("TAG",new Gson().toJson(msg));
        if (senderMsg == null) {
            Log.e("TAG","消息异常");
            return;
        }
        senderMsg.setResultNoClose(msg);
    }

    @Override
    protected void onProcessDummy(SharedMessage message) {
        onProcess(message);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        // Only header types 5, 6, 7, 17, 18 and 19 are answered; other types return false, leaving
        // the input unhandled here.
        int msgType = lastSharedMessage.getHeader().getFixedHeader().getType();
        if (msgType == 5 || msgType == 6 || msgType == 7 || msgType == 18 || msgType == 17 || msgType == 19) {
            String language = ACache.get(ContextHolder.getContext()).getAsString("key_save_Locale");
            return processMultiInput(userInput.getKey(), userInput.getParameters(), language);
        }
        return false;
    }

    private boolean processMultiInput(int key, String[] parameters, String language) {
        // Only OK with at least one parameter replaces the body; a null result from
        // buildMessageBody keeps the body as received.
        if (parameters != null && parameters.length > 0) {
            if (key == SharedMessage.KEY_OK) {
                byte[] body = buildMessageBody(parameters,language);
                if (body != null) {
                    lastSharedMessage.setBody(body);
                }
            }
        }
        if (key == SharedMessage.KEY_OK) {
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(0);
        } else {
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        }
        ByteBuf buffer = DiagnoseUtils.getInstance().getByteBuf();
        // The header is written with the raw key as its selected index, so this value is the one
        // serialised into the reply.
        lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(key);
        lastSharedMessage.writeBuffer(buffer);
        byte[] msgData = ByteBufUtil.getBytes(buffer);
        DiagnoseUtils.getInstance().reply(msgData);
        return true;
    }
}
