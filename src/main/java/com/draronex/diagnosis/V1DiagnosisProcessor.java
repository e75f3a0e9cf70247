/*
 * Routes each page message to a per-type processor chosen by the header's type field, and keeps
 * track of which processor is current. When the type changes, the old processor is exited with the
 * new type and the new one entered with the old type, before the message is processed. User input
 * goes to the current processor. When the current processor declines it, or the input's type does
 * not match and interceptInput returns false, it is held in delayPostUserInput and retried after a
 * later message of matching type. onExit closes the current processor and drops held input.
 */
package com.draronex.diagnosis;

import com.draronex.utils.LogUtil;
import com.ralmezo.platform.SharedMessage;

import java.util.HashMap;
import java.util.Map;

public class V1DiagnosisProcessor extends DiagnosisProcessor {
    private static final String TAG = "V1DiagProcessor";

    /**
     * Filled once in the constructor. A type with no entry here is ignored by every routing
     * method.
     */
    private Map<Integer, DiagnosisProcessor> processors;
    private DiagnosisProcessor currentProcessor;
    /**
     * Holds at most one pending input; a newer held input replaces an older one.
     */
    private UserInput delayPostUserInput;

    public V1DiagnosisProcessor() {
        // -1 is this dispatcher's own page type.
        super(-1);
        createProcessors();
    }

    /**
     * Starts a page directly, outside the switching in onProcess. It enters the processor with 0
     * as the last type and runs processDummy instead of onProcess. Held input is not delivered
     * here.
     */
    public void execute(int ptType, SharedMessage shared) {
        DiagnosisProcessor sp = processors.get(ptType);
        if (sp == null) return;

        currentProcessor = sp;
        sp.enter(0);
        sp.processDummy(shared);
    }

    private void createProcessors() {
        processors = new HashMap<>();

        // Each processor is built with the same number it is stored under.
        processors.put(14, new PtEndProcessor(14));
        processors.put(10, new PtCdsProcessor(10));
        processors.put(2, new PtGridProcessor(2));
        processors.put(1, new PtMenuProcessor(1));
        processors.put(3, new PtScanProcessor(3));
        processors.put(4, new PtMsgProcessor(4));
        processors.put(5, new PtInputProcessor(5));
        processors.put(6, new PtMultInputProcessor(6));
        processors.put(8, new PtVerProcessor(8));
        processors.put(9, new PtDtcProcessor(9));
        processors.put(11, new PtActProcessor(11));
        processors.put(12, new PtSpecProcessor(12));
        processors.put(13, new PtListProcessor(13));
        processors.put(15, new PtPlayProcessor(15));
        processors.put(17, new PtZooProcessor(17));
        processors.put(20, new PtVehicleProcessor(20));
        processors.put(22, new PtHiddenProcessor(22));
        processors.put(25, new PtCtrlProcessor(25));
        processors.put(27, new PtInfoProcessor(27));
        processors.put(35, new PtTlistProcessor(35));
        processors.put(37, new PtTopoProcessor(37));
    }

    public DiagnosisProcessor getCurrentProcessor() {
        return currentProcessor;
    }

    @Override
    protected void onEnter(int lastPtType) {
        delayPostUserInput = null;
    }

    @Override
    protected void onExit(int ptType) {
        if (currentProcessor != null) {
            currentProcessor.exit(ptType);
            currentProcessor = null;
        }
        delayPostUserInput = null;
    }

    @Override
    public void onProcess(SharedMessage message) {
        // An unregistered type makes sp null, and the message is then ignored.
        int ptType = message.getHeader().getFixedHeader().getType();
        DiagnosisProcessor sp = processors.get(ptType);
        if (sp == null) return;
        // Example: with the menu page (1) current and a type-8 message, the menu processor gets
        // exit(8) and the version processor gets enter(1). A first page is entered with -1.
        if (sp != currentProcessor) {
            int oldType = -1;
            if (currentProcessor != null) {
                oldType = currentProcessor.getPtType();
                currentProcessor.exit(ptType);
                LogUtil.d(TAG, "current： " + sp.getClass().getSimpleName() + ",last:" + currentProcessor.getClass().getSimpleName());
                currentProcessor = null;
            } else {
                LogUtil.d(TAG, "first processor is " + sp.getClass().getSimpleName());
            }
            currentProcessor = sp;
            sp.enter(oldType);
        }
        // This calls onProcess directly rather than the processDummy path used by onProcessDummy.
        sp.onProcess(message);
        // Held input is delivered, after the new page is taken, if it has no type (-1) or its type
        // matches the new page. It is dropped only once the processor accepts it.
        if (delayPostUserInput != null &&
                !(delayPostUserInput.getPtType() > -1 && delayPostUserInput.getPtType() != ptType)) {
            if (sp.userInput(delayPostUserInput)) {
                delayPostUserInput = null;
            }
        }
    }

    @Override
    protected void onProcessDummy(SharedMessage dummy) {
        int ptType = dummy.getHeader().getFixedHeader().getType();
        DiagnosisProcessor sp = processors.get(ptType);
        if (sp == null) return;
        if (sp != currentProcessor) {
            int oldType = -1;
            if (currentProcessor != null) {
                oldType = currentProcessor.getPtType();
                currentProcessor.exit(ptType);
                LogUtil.d(TAG, "current： " + sp.getClass().getSimpleName() + ",last:" + currentProcessor.getClass().getSimpleName());
                currentProcessor = null;
            } else {
                LogUtil.d(TAG, "first processor is " + sp.getClass().getSimpleName());
            }
            currentProcessor = sp;
            sp.enter(oldType);
        }
        // In the dummy path, held input is offered before the message is processed, not after it
        // as in onProcess.
        if (delayPostUserInput != null &&
                !(delayPostUserInput.getPtType() > -1 && delayPostUserInput.getPtType() != ptType)) {
            if (sp.userInput(delayPostUserInput)) {
                delayPostUserInput = null;
            }
        }
        sp.processDummy(dummy);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        // False is returned only when no page is current; every other path reports the input as
        // taken, even when it is only held.
        if (currentProcessor == null) {
            LogUtil.d(TAG, "current processor is null.");
            return false;
        }

        boolean isTimely = true;

        // 类型不符时，由当前处理器决定是否立即处理
        if (input.getPtType() > -1 &&
                input.getPtType() != currentProcessor.getPtType()) {
            // Example: input typed 9 arriving while page 8 is current is handled at once only if
            // the version processor's interceptInput returns true; otherwise it waits for a type-9
            // page.
            isTimely = currentProcessor.interceptInput(input);
        }

        // 输入延迟发送
        if (!isTimely) {
            delayPostUserInput = input;
            return true;
        }
        // Input the processor rejects is held and offered again after the next matching message.
        if (!currentProcessor.userInput(input)) {
            delayPostUserInput = input;
        }
        return true;
    }
}
