/*
 * Handles the screen that shows rows, each made of a name, a value and a unit, together with a set
 * of buttons. Messages arrive through onProcessDummy: a message marked 255 only asks for the
 * visible row range, and the answer comes from the range the UI last sent. Any other message is
 * parsed into rows, buttons and a focus row. The rows are reduced to those that changed, sent to
 * the app as JSON with code 11, and followed by a reply carrying the pending key and the range.
 * User input never replies by itself: it records a selected row (key -1) or a range (key -2) and
 * leaves other keys for the next reply.
 */
package com.draronex.diagnosis;

import android.util.Log;

import com.google.gson.Gson;
import com.draronex.common.ByteUtils;
import com.draronex.model.DiagnosticMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.draronex.utils.MiscUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PtActProcessor extends DiagnosisProcessor {

    private final static String TAG = "ACT";

    /**
     * Visible row range last sent by the UI with key -2. Both values start at 0 and go back to 0
     * on an empty list or on escape.
     */
    private AtomicInteger rangeFromIndex;
    private AtomicInteger rangeToIndex;
    /**
     * Row count of the last list shown. It is 0 before the first list, after exit and after
     * escape, and at 0 processVisibleRange replies with a range of 0 to 0.
     */
    private int rowCount;

    // 最后的显示列表
    private DiagnosticMessage.ACTMessage lastACTMessage;
    private DiagnosticMessage.ACTMessage.ACTItem[] lastACTMessageItems;
    // 最后的按钮列表
    private DiagnosticMessage.DTCMessage.ButtonItem[] lastACTMessageButtons;
    /**
     * JSON text for each button, parallel to lastACTMessageButtons and passed to toJsonString with
     * the list. An entry is rebuilt only when that button's text or enabled state changes.
     */
    private String[] actMessageButtonCache;
    // 最后的显示的焦点
    private FocusIndexInfo focusIndexInfo;
    // 上一个用户输入
    private UserInput lastInput;

    // 上次用户选择的数据项行号
    private AtomicInteger lastActRowIndex;

    /**
     * Remembers each row's name, value and unit from earlier lists so that only changed rows are
     * sent. It is reset on entry, on an empty list and on escape.
     */
    private ActMessageImprover actMessageImprover;

    protected PtActProcessor(int ptType) {
        super(ptType);
    }

    /**
     * Creates the counters on the first entry. A later entry keeps the old range but forgets the
     * selected row and the fingerprints, so the next list is sent in full. The focus row is kept
     * only when the previous screen type was 4.
     */
    @Override
    protected void onEnter(int previousPtType) {
        if (rangeFromIndex == null)
            rangeFromIndex = new AtomicInteger(0);

        if (rangeToIndex == null)
            rangeToIndex = new AtomicInteger(0);

        if (lastActRowIndex == null)
            lastActRowIndex = new AtomicInteger(-1);
        else
            lastActRowIndex.set(-1);

        if (actMessageImprover == null) {
            actMessageImprover = new ActMessageImprover();
        } else {
            actMessageImprover.reset();
        }

        if (previousPtType != 4
                && focusIndexInfo != null) {
            focusIndexInfo.reset();
        }
    }


    /**
     * Only the row count is cleared here; the range, the focus and the fingerprints stay until the
     * next entry.
     */
    @Override
    protected void onExit(int nextPtType) {
        rowCount = 0;
    }

    /**
     * Mark 255 in the fixed header means a request for the row range; any other mark means a full
     * list to show.
     */
    @Override
    protected void onProcess(SharedMessage sharedMessage) {
        if (sharedMessage.getHeader().getFixedHeader().getMark() == 255) {
            processVisibleRange(sharedMessage);
        } else {
            processShow(sharedMessage);
        }
    }

    @Override
    protected void onProcessDummy(SharedMessage dummyComingMessage) {
        onProcess(dummyComingMessage);
    }

    /**
     * Always returns true. Key -1 with a first parameter stores the chosen row, and key -2 with
     * exactly two parameters stores the range. Both are consumed, so endProcessShow does not send
     * them as keys. Any other key stays valid in lastInput until the next reply.
     */
    @Override
    protected boolean onUserInput(UserInput userInput) {
        lastInput = userInput;
        boolean hasParameters = userInput.getParameters() != null && userInput.getParameters().length > 0;

        if (hasParameters) {
            if (userInput.getKey() == -1) {
                lastActRowIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                lastInput.consume();
            } else if (userInput.getKey() == -2 && userInput.getParameters().length==2) {
                rangeFromIndex.set(Integer.valueOf(userInput.getParameters()[0]));
                rangeToIndex.set(Integer.valueOf(userInput.getParameters()[1]));
                lastInput.consume();
            }
        }

        return true;
    }

    /**
     * Wraps the list JSON, built with the cached button JSON, in an AppMessage with code 11 and
     * logs it. It goes to setResultNoClose only when MessageUtils has a current message; otherwise
     * it is dropped after an error log.
     */
    public void onNotification(DiagnosticMessage.ACTMessage actMessage) {

        DiagnosisMessage message = MessageUtils.getInstance().getMessage();
        AppMessage appMessage = new AppMessage();
        appMessage.setBody(actMessage.toJsonString(actMessageButtonCache));
        appMessage.setCode(11);
        LogUtil.e(TAG, new Gson().toJson(appMessage));

        if(null == message){
            LogUtil.e(TAG,"PT_ACT - 消息异常");
            return;
        }
        message.setResultNoClose(appMessage);
    }

    //处理请求数据流
    private void processVisibleRange(SharedMessage sharedMessage) {
        // With no rows the reply is 0 to 0. Otherwise a start at or past the count becomes 0; an
        // end at or past the count becomes the count; and an end of 0 becomes 10, or the count if
        // that is smaller.
        int startRow = 0;
        int endRow = 0;

        if (rowCount > 0) {
            startRow = rangeFromIndex.get();
            endRow = rangeToIndex.get();

            if (startRow >= rowCount)
                startRow = 0;

            if (endRow >= rowCount) {//如果可见的终止索引大于最大的行数，则取最大的行数
                endRow = rowCount;
            } else if (endRow == 0) {
                if (rowCount > 10) {
                    endRow = 10;
                } else {
                    endRow = rowCount;
                }
            }

            // One extra row is added and the end is then clamped to the count. Example: count 25
            // and range 5 to 0 give an end of 10, then 11, so the reply is {KEY_NONE, 5, 11}. With
            // count 8 and range 2 to 20, the end goes to 8, then 9, then back to 8.
            endRow += 1;
            if (endRow > rowCount)
                endRow = rowCount;
        }
        int[] para = {SharedMessage.KEY_NONE, startRow, endRow};
        DiagnoseUtils.getInstance().reply(para);
    }

    /**
     * Rebuilds the whole list from the message. If parsing the rows fails, buttons are not read,
     * nothing is sent and the new list is recycled, but endProcessShow still replies.
     */
    private void processShow(SharedMessage sharedMessage) {

        rangeFromIndex.get();
        rangeToIndex.get();
        lastACTMessage = DiagnosticMessage.ACTMessage.newInstance();
        lastACTMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(sharedMessage.getHeader().getTitle());

        boolean shouldParseItems = true;
        // Taken from the item count in the fixed header; it also bounds the focus here and the
        // range for later range requests.
        rowCount = sharedMessage.getHeader().getFixedHeader().getItemCount();

        if (finder == null)
            finder = new ByteUtils.Finder();

        // The finder is kept between messages and reads the body from bodyIndex onward. Buttons
        // follow the rows in the body, so parseButtons must run after parseMessageItems.
        finder.setSource(sharedMessage.getBody(), sharedMessage.getBodyIndex());

        if (rowCount > 0) {
            shouldParseItems = parseMessageItems(finder);
        } else {
            // 置空所有的字段内容，等待之后的发送
            lastACTMessageItems = null;
            lastACTMessageItems = new DiagnosticMessage.ACTMessage.ACTItem[0];
            lastACTMessage.items = null;
            lastACTMessage.items = new DiagnosticMessage.ACTMessage.ACTItem[0];

            // An empty list resets the range, the selected row and the fingerprints, so the next
            // non-empty list starts at row 0 and is sent in full.
            rangeFromIndex.set(0);
            rangeToIndex.set(0);

            lastActRowIndex.set(-1);
            // 动态压面辅助逻辑也应该重置...
            actMessageImprover.reset();
        }

        // Runs even when row parsing failed, and it uses up any row the user selected.
        parseFocusIndex(sharedMessage);

        if (shouldParseItems) {
            parseButtons(finder, sharedMessage);
            improveItems();
            // winLeftIndex carries the item index from the header, and winRightIndex carries the
            // focus row.
            lastACTMessage.winLeftIndex = sharedMessage.getHeader().getFixedHeader().getItemIndex();
            lastACTMessage.winRightIndex = focusIndexInfo.focusIndex;
            onNotification(lastACTMessage);
            MiscUtils.sleep(10);
        } else {
            lastACTMessage.recycle();
        }

        endProcessShow(sharedMessage.getHeader().getFixedHeader().getItemIndex(), focusIndexInfo.focusIndex);
    }

    /**
     * Replies with the pending key, or KEY_NONE, together with the current range; consuming the
     * key means it is sent only once. On escape the range, the selected row, the row count and the
     * fingerprints are cleared as well.
     */
    private void endProcessShow(int windowsIndex, int focusIndex) {
        int operationKey = SharedMessage.KEY_NONE;
        boolean hasInput = lastInput != null && lastInput.isValid();

        if (hasInput) {
            operationKey = lastInput.getKey();
            // 行选择输入(-1)不作为操作键
            if (operationKey == -1)
                operationKey = SharedMessage.KEY_NONE;
            lastInput.consume();
        }

        int[] para = {operationKey, rangeFromIndex.get(), rangeToIndex.get()};
        DiagnoseUtils.getInstance().reply(para);

        if (operationKey == SharedMessage.KEY_ESC) {
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastActRowIndex.set(-1);
            rowCount = 0;
            if (actMessageImprover != null) {
                actMessageImprover.reset();
            }
        }
    }

    private ByteUtils.Finder finder;

    /**
     * Keeps the row array and its ACTItem objects when the count is unchanged and overwrites their
     * fields in place. Each row is read as an array start followed by three zero-terminated UTF-8
     * strings: name, value and unit. Any exception returns false; rows already read keep their new
     * values and the rest keep those of the previous list.
     */
    private boolean parseMessageItems(ByteUtils.Finder finder) {
        // 只有在前一次的长度和当前的不一致的时候，才触发数组的重建，以免频繁创建对象
        if (lastACTMessageItems == null || lastACTMessageItems.length != rowCount) {
            lastACTMessageItems = null;
            lastACTMessageItems = new DiagnosticMessage.ACTMessage.ACTItem[rowCount];
        }

        int index = 0;
        try {
            while (index < rowCount) {
                // 刚开始是没有创建拿来填充的数据项的，需要创建
                DiagnosticMessage.ACTMessage.ACTItem actItem = lastACTMessageItems[index];
                if (actItem == null) {
                    actItem = new DiagnosticMessage.ACTMessage.ACTItem();
                    lastACTMessageItems[index] = actItem;
                }
                finder.nextArray();
                actItem.id = index;
                actItem.name = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                actItem.value = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
                actItem.unit = finder.nextCString("UTF-8");

                index++;
            }

            return true;
        } catch (Exception ex) {
            Log.d(TAG, "error: " + ex.getMessage());
            // 非常态的处理手段
            return false;
        }
    }

    /**
     * Focus row for the list, with a flag telling whether it came from the message header. The
     * flag is also true when a focus out of range falls back to 0.
     */
    private class FocusIndexInfo {
        public int focusIndex;
        public boolean focusIndexFromDiagnosisPackage;

        public void reset() {
            this.focusIndex = 0;
            this.focusIndexFromDiagnosisPackage = false;
        }
    }

    /**
     * A header focus other than 0xffff is used as it is. With 0xffff, a row the user picked since
     * the last list is used, or else the previous focus is kept, and either one falls back to 0
     * when it is not below rowCount. Example: picked row 7 with rowCount 5 gives focus 0. The
     * picked row is then cleared, so it applies only once.
     */
    private FocusIndexInfo parseFocusIndex(SharedMessage sharedMessage) {

        if (focusIndexInfo == null)
            focusIndexInfo = new FocusIndexInfo();

        if (sharedMessage.getHeader().getFixedHeader().getFocusIndex() != (int) 0xffff) {
            focusIndexInfo.focusIndex = sharedMessage.getHeader().getFixedHeader().getFocusIndex();
            focusIndexInfo.focusIndexFromDiagnosisPackage = true;
        } else {
            if (lastActRowIndex.get() > -1) {
                focusIndexInfo.focusIndex = lastActRowIndex.get();
                focusIndexInfo.focusIndexFromDiagnosisPackage = false;
            }
            if (focusIndexInfo.focusIndex >= rowCount) {
                focusIndexInfo.focusIndex = 0;
                focusIndexInfo.focusIndexFromDiagnosisPackage = true;
            }
        }

        lastActRowIndex.set(-1);

        return focusIndexInfo;
    }

    /**
     * The flag field of the fixed header gives the button count. Each button is read as
     * zero-terminated UTF-8 text followed by one enabled byte; its key is its position and its
     * mask is 0. The arrays are rebuilt only when the count changes.
     */
    private void parseButtons(ByteUtils.Finder finder, SharedMessage sharedMessage) {

        int buttonLength = sharedMessage.getHeader().getFixedHeader().getFlag();

        if (lastACTMessageButtons == null || lastACTMessageButtons.length != buttonLength) {
            lastACTMessageButtons = new DiagnosticMessage.DTCMessage.ButtonItem[buttonLength];
            actMessageButtonCache = new String[buttonLength];
        }

        for (int i = 0; i < buttonLength; ++i) {
            DiagnosticMessage.DTCMessage.ButtonItem buttonItem = lastACTMessageButtons[i];
            if (buttonItem == null) {
                buttonItem = new DiagnosticMessage.DTCMessage.ButtonItem();
                lastACTMessageButtons[i] = buttonItem;
            }

            buttonItem.key = i;
            buttonItem.mask = 0;

            String text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
            boolean isEnabled = finder.nextByte() != 0;

            if (buttonItem.text == null || (!buttonItem.text.equals(text) || buttonItem.enabled != isEnabled)) {
                buttonItem.text = text;
                buttonItem.enabled = isEnabled;

                actMessageButtonCache[i] = buttonItem.toJsonString();
            }
        }
    }

    /**
     * The list that is sent carries only the rows the improver marks as changed, plus its show
     * mode. When nothing changed, items is an empty array, not null.
     */
    private void improveItems() {
        actMessageImprover.beginUpdateSession();
        // 当前逻辑是全部检查一遍
        actMessageImprover.approve(lastACTMessageItems);
        actMessageImprover.endUpdateSession();

        List<DiagnosticMessage.ACTMessage.ACTItem> shouldUpdateItems = actMessageImprover.getShouldUpdateItems();
        lastACTMessage.showMode = actMessageImprover.getShowMode();

        lastACTMessage.items = new DiagnosticMessage.ACTMessage.ACTItem[shouldUpdateItems.size()];

        if (shouldUpdateItems.size() > 0) {
            shouldUpdateItems.toArray(lastACTMessage.items);
        }
    }

    // 动态压面的辅助类
    public static class ActMessageImprover {
        /**
         * Modes set by approve: UNKNOWN when every row is sent again, STATIC when rows changed
         * only in place, UP when the first row changed, and DOWN when a row after the first was
         * new.
         */
        public static final int SHOW_MODE_UNKNOWN = 0;
        public static final int SHOW_MODE_STATIC = 1;
        public static final int SHOW_MODE_DOWN = 2;
        public static final int SHOW_MODE_UP = 3;
        private List<DiagnosticMessage.ACTMessage.ACTItem> shouldUpdateItems;
        private int showMode;
        private boolean updateSessionStarted = false;
        /**
         * Fingerprint for each row position, made by joining name, value and unit; it holds the
         * values from the previous list.
         */
        private Map<Integer, String> lastSessionItemFigurePrints;

        public void reset() {
            if (lastSessionItemFigurePrints != null)
                lastSessionItemFigurePrints.clear();

            if (shouldUpdateItems != null)
                shouldUpdateItems.clear();
        }

        /**
         * Must be called before approve, which does nothing outside a session. A second call
         * before endUpdateSession is ignored and keeps the rows already collected.
         */
        public void beginUpdateSession() {
            if (this.updateSessionStarted)
                return;

            if (shouldUpdateItems == null)
                shouldUpdateItems = new ArrayList<DiagnosticMessage.ACTMessage.ACTItem>();
            else
                shouldUpdateItems.clear();

            if (lastSessionItemFigurePrints == null)
                lastSessionItemFigurePrints = new HashMap<Integer, String>();

            this.updateSessionStarted = true;
            this.showMode = SHOW_MODE_UNKNOWN;
        }

        /**
         * Builds shouldUpdateItems by comparing each row's fingerprint with the one stored for the
         * same position.
         */
        public void approve(DiagnosticMessage.ACTMessage.ACTItem[] items) {
            if (items == null || items.length == 0 || !this.updateSessionStarted)
                return;

            String figurePrint;

            // 第一次走，全部都是脏的就行
            if (lastSessionItemFigurePrints.size() == 0) {
                for (int i = 0; i < items.length; ++i) {
                    lastSessionItemFigurePrints.put(i, items[i].name + items[i].value + items[i].unit);
                    shouldUpdateItems.add(items[i]);
                }

                showMode = SHOW_MODE_UNKNOWN;
            } else {
                // A list shorter than the stored one resets all fingerprints and sends every row.
                // Example: 5 rows stored and 3 now gives all 3 sent with mode UNKNOWN.
                if (items.length < lastSessionItemFigurePrints.size()) {
                    lastSessionItemFigurePrints.clear();
                    for (int i = 0; i < items.length; ++i) {
                        lastSessionItemFigurePrints.put(i, items[i].name + items[i].value + items[i].unit);
                        shouldUpdateItems.add(items[i]);
                    }

                    showMode = SHOW_MODE_UNKNOWN;
                    return;
                }

                showMode = SHOW_MODE_STATIC;

                // A row is sent when its fingerprint changed or its position is new. Example: rows
                // 0 to 3 are stored, 5 rows arrive and only row 4 is new, so only row 4 is sent
                // and the mode becomes DOWN. If row 0 had also changed, the mode would be UP first
                // and stay UP.
                for (int i = 0; i < items.length; ++i) {
                    figurePrint = items[i].name + items[i].value + items[i].unit;

                    if (lastSessionItemFigurePrints.containsKey(i)) {
                        if (!lastSessionItemFigurePrints.get(i).equals(figurePrint)) {
                            lastSessionItemFigurePrints.put(i, figurePrint);
                            shouldUpdateItems.add(items[i]);

                            if (i == 0 && items.length > 1)
                                showMode = SHOW_MODE_UP;
                        }
                    } else {
                        lastSessionItemFigurePrints.put(i, figurePrint);
                        shouldUpdateItems.add(items[i]);

                        if (i > 0 && showMode == SHOW_MODE_STATIC)
                            showMode = SHOW_MODE_DOWN;
                    }
                }
            }
        }

        /**
         * Only closes the session; the collected rows and the mode can still be read until the
         * next beginUpdateSession.
         */
        public void endUpdateSession() {
            if (!this.updateSessionStarted)
                return;

            this.updateSessionStarted = false;
        }

        public int getShowMode() {
            return this.showMode;
        }

        /**
         * Returns the same list the improver keeps, which the next beginUpdateSession or reset
         * clears. improveItems copies it into an array before either of those runs.
         */
        public List<DiagnosticMessage.ACTMessage.ACTItem> getShouldUpdateItems() {
            return this.shouldUpdateItems;
        }
    }
}
