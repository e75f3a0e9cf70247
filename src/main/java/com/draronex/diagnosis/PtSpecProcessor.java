/*
 * Drives a scrolling list of name/value/unit rows shared between the diagnosis platform and the
 * app. Messages whose mark is 0xff ask which rows are visible; they get a reply of [KEY_NONE,
 * from, to] built from the range the app last sent. Other messages are parsed into a SpecMessage,
 * posted as code 12, and answered with the pending key and focus row. onUserInput only records the
 * row, range or key that the app sends, and the next platform message uses them.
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

import java.util.concurrent.atomic.AtomicInteger;

public class PtSpecProcessor extends DiagnosisProcessor {
    private int rowCount;
    private int focusIndex;
    private DiagnosticMessage.SpecMessage lastSpecMessage;
    /**
     * Created on first entry and kept across exits. The range fields hold the rows the app shows,
     * and lastspecRowIndex holds a row chosen by the app, or -1 when none is pending.
     */
    private AtomicInteger rangeFromIndex;
    private AtomicInteger rangeToIndex;
    private AtomicInteger lastspecRowIndex;
    private UserInput lastInput;

    protected PtSpecProcessor(int ptType) {
        super(ptType);
    }

    @Override
    protected void onEnter(int fromType) {
        if (rangeFromIndex == null) {
            rangeFromIndex = new AtomicInteger(0);
        }
        if (rangeToIndex == null) {
            rangeToIndex = new AtomicInteger(0);
        }
        if (lastspecRowIndex == null) {
            lastspecRowIndex = new AtomicInteger(-1);
        }
        this.focusIndex = 0;
    }

    @Override
    protected void onExit(int toType) {
        lastInput = null;
        rowCount = 0;
    }

    private void processVisibleRange(SharedMessage message) {
        int from = 0, to = 0;
        // from falls back to 0 when it is past the end. A to of 0 or past the end becomes 10 when
        // there are more than 10 rows, otherwise rowCount. Example: 25 rows with to 0 give 0..10,
        // 8 rows give 0..8, and to 30 with 25 rows gives 25; with no rows both are 0.
        if (rowCount > 0) {
            from = rangeFromIndex.get() >= rowCount ? 0 : rangeFromIndex.get();
            to = rangeToIndex.get();
            if (to >= rowCount || to == 0) {
                to = to == 0 && rowCount > 10 ? 10 : rowCount;
            }

        }
        DiagnoseUtils.getInstance().reply(new int[]{SharedMessage.KEY_NONE, from, to});
    }

    private void processShow(SharedMessage message) {
        rangeFromIndex.get();
        rangeToIndex.get();

        lastSpecMessage = DiagnosticMessage.SpecMessage.newInstance();
        lastSpecMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(message.getHeader().getTitle());
        rowCount = message.getHeader().getFixedHeader().getItemCount();
        boolean bIsShowEnable = true;
        // parse items
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(message.getBody(), message.getBodyIndex());
        // An empty list also resets the range and the pending row, since old indices no longer
        // apply.
        if (rowCount > 0) {
            bIsShowEnable = parseItems(finder);
        } else {
            lastSpecMessage.items = null;
            lastSpecMessage.items = new DiagnosticMessage.ACTMessage.ACTItem[0];
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastspecRowIndex.set(-1);
        }
        parseFocusIndex(message);

        // parse buttons and prompt
        if (bIsShowEnable) {
            parseButtons(finder, message);
            lastSpecMessage.prompt = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            lastSpecMessage.winLeftIndex = message.getHeader().getFixedHeader().getItemIndex();
            lastSpecMessage.winRightIndex = focusIndex;
            MiscUtils.sleep(10);
            onNotification(lastSpecMessage);
        }

        endProcessShow(message.getHeader().getFixedHeader().getItemIndex(), focusIndex);
    }

    @Override
    protected void onProcess(SharedMessage message) {
        if (message.getHeader().getFixedHeader().getMark() == 0xff) {
            processVisibleRange(message);
        } else {
            processShow(message);
        }
    }

    @Override
    protected void onProcessDummy(SharedMessage message) {
        onProcess(message);
    }

    @Override
    protected boolean onUserInput(UserInput userInput) {
        lastInput = userInput;
        // lastInput is kept even without parameters, so a plain key is still forwarded by
        // endProcessShow.
        boolean hasParameters = (userInput.getParameters() != null && userInput.getParameters().length > 0);
        if (!hasParameters) {
            return true;
        }
        // Key -1 carries a focus row, and key -2 carries a from/to range that is taken only with
        // exactly two values. Both are consumed here. Integer.valueOf throws NumberFormatException
        // on non-numeric text.
        if (userInput.getKey() == -1) {
            lastspecRowIndex.set(Integer.valueOf(userInput.getParameters()[0]));
            lastInput.consume();
        } else if (userInput.getKey() == -2) {
            if (userInput.getParameters().length == 2) {
                rangeFromIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                rangeToIndex.set(Integer.valueOf(userInput.getParameters()[1]));
                lastInput.consume();
            }
        }
        // Keys 0 to 10 with one parameter also set the focus row, but they are not consumed here,
        // so endProcessShow can still forward the key.
        if (userInput.getKey() >= 0 && userInput.getKey() <= 10) {
            if (userInput.getParameters().length == 1) {
                lastspecRowIndex.set(Integer.valueOf(userInput.getParameters()[0]));
            }
        }
        return true;
    }

    public void onNotification(DiagnosticMessage.SpecMessage dtcMessage) {
        DiagnosisMessage senderMsg = MessageUtils.getInstance().getMessage();
        AppMessage msg = new AppMessage();
        msg.setBody(dtcMessage.toJsonString());
        msg.setCode(12);
        LogUtil.e("PT_SPEC", new Gson().toJson(msg));
        if (senderMsg == null) {
            LogUtil.e("PT_SPEC", "PT_SPEC - 消息异常");
            return;
        }
        senderMsg.setResultNoClose(msg);
    }

    private void endProcessShow(int rowCnt, int selectIndex) {
        int keyIndex = SharedMessage.KEY_NONE;
        // A valid pending input supplies the key, with -1 and -2 mapped to KEY_NONE. The input is
        // then consumed, so one key answers only one show.
        boolean hasInput = (lastInput != null && lastInput.isValid());
        if (hasInput) {
            if (lastInput.getKey() == -1 || lastInput.getKey() == -2) {
                keyIndex = SharedMessage.KEY_NONE;
            } else {
                keyIndex = lastInput.getKey();
            }
            lastInput.consume();
        }
        int fromIndex = rangeFromIndex.get();
        int toIndex = rangeToIndex.get();
        // The reply carries the key, the header item index passed in as rowCnt, and the focus row.
        DiagnoseUtils.getInstance().reply(new int[]{keyIndex, rowCnt, selectIndex});
        // ESC resets the range, the pending row and the row count, so the next list starts from
        // the top.
        if (keyIndex == SharedMessage.KEY_ESC) {
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastspecRowIndex.set(-1);
            rowCount = 0;
            return;
        }

    }

    private boolean parseItems(ByteUtils.Finder finder) {
        lastSpecMessage.items = null;
        lastSpecMessage.items = new DiagnosticMessage.ACTMessage.ACTItem[rowCount];
        for (int index = 0; index < lastSpecMessage.items.length; index++) {
            DiagnosticMessage.ACTMessage.ACTItem item = new DiagnosticMessage.ACTMessage.ACTItem();
            try {
                finder.nextArray();
                item.id = index;
                item.name = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                item.value = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                item.unit = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                lastSpecMessage.items[index] = item;
            } catch (Exception ee) {
                ee.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private void parseFocusIndex(SharedMessage message) {
        // 0xffff in the header means no focus was given; then a row chosen by the app is used, or
        // else the previous focus stays. The pending row is cleared either way, so it applies to
        // one message only.
        if (message.getHeader().getFixedHeader().getFocusIndex() != 0xffff) {
            focusIndex = message.getHeader().getFixedHeader().getFocusIndex();
        } else if (lastspecRowIndex.get() > -1) {
            focusIndex = lastspecRowIndex.get();
        }
        lastspecRowIndex.set(-1);
    }

    private void parseButtons(ByteUtils.Finder finder, SharedMessage message) {
        // The header flag holds the button count. Each button is a text C string and an enable
        // byte, keyed by its position.
        int buttonCount = message.getHeader().getFixedHeader().getFlag();
        lastSpecMessage.buttons = new DiagnosticMessage.DTCMessage.ButtonItem[buttonCount];
        for (int index = 0; index < buttonCount; index++) {
            DiagnosticMessage.DTCMessage.ButtonItem button = new DiagnosticMessage.DTCMessage.ButtonItem();
            button.key = index;
            button.mask = 0;
            button.text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            button.enabled = finder.nextByte() != 0;
            lastSpecMessage.buttons[index] = button;
        }
    }
}
