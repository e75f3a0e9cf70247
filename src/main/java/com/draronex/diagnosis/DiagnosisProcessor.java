/*
 * Base for handlers that each serve one screen type. enter and exit flip an alive flag and call
 * the subclass hooks; repeated calls to either are ignored until the other one runs. While the
 * handler is alive, processDummy and userInput pass their data to the subclass hooks under one
 * shared lock, so a message and an input are not handled at the same moment; inputs whose own type
 * is 14 skip that lock. UserInput carries a key that consume spends once, plus string parameters.
 * Two static helpers encode text, in the charset chosen for a culture, as zero-terminated byte
 * strings.
 */
package com.draronex.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.common.MiscUtils;
import com.ralmezo.platform.SharedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DiagnosisProcessor {
    private final static String TAG = "Processor";

    private int ptType;
    /**
     * Only enter sets this flag and only exit clears it, so each hook runs once per change of
     * state. The flag is already true while onEnter runs and already false while onExit runs.
     */
    private AtomicBoolean alive = new AtomicBoolean(false);
    /**
     * Lock shared by processDummy and by most calls to userInput, so a subclass hook never runs
     * for a message and an input at the same time.
     */
    private Object processAndInputSyncroot = new Object();

    protected DiagnosisProcessor(int ptType) {
        this.ptType = ptType;
    }

    public int getPtType() {
        return this.ptType;
    }

    public boolean isAlive() {
        return this.alive.get();
    }

    public void enter(int previousPtType) {
        if (alive.get())
            return;
        alive.set(true);
        onEnter(previousPtType);
    }

    public void exit(int nextPtType) {
        if (!alive.get())
            return;
        alive.set(false);
        onExit(nextPtType);
    }

    /**
     * The alive flag is checked inside the lock, and a message that arrives while the handler is
     * not alive is dropped without reaching the hook.
     */
    public void processDummy(SharedMessage dummyComingMessage) {
        synchronized (processAndInputSyncroot) {
            if (!alive.get())
                return;

            onProcessDummy(dummyComingMessage);
        }
    }

    /**
     * Returns false without calling the hook when the handler is not alive; otherwise returns
     * whatever onUserInput returns.
     */
    public boolean userInput(UserInput userInput) {
        if (!isAlive()) {
            Log.d(TAG, "ignored user input:" + userInput.getKey());
            return false;
        }

        if (userInput != null) {
            Log.i(TAG, "user input key:" + userInput.getKey()
                    + ",value:" + (userInput.getParameters() != null && userInput.getParameters().length > 0 ? userInput.getParameters()[0] : "")
                    + "," + this.getClass().getSimpleName());
        }

        // 输入类型(14)不加锁，整体加锁会造成等待
        if (userInput != null && userInput.getPtType() != 14)
        {
            // Every other input type waits here for any running processDummy, including the -1
            // type left by the two-argument constructor.
            synchronized (processAndInputSyncroot) {
                return onUserInput(userInput);
            }
        }

        return onUserInput(userInput);
    }

    protected abstract void onProcessDummy(SharedMessage dummyComingMessage);

    protected abstract void onProcess(SharedMessage comingMessage);

    protected abstract boolean onUserInput(UserInput userInput);

    protected abstract void onEnter(int previousPtType);

    protected abstract void onExit(int nextPtType);

    public boolean interceptInput(UserInput userInput){return false;};

    public static class UserInput {
        /**
         * Sentinel value the key takes after consume; isValid compares the key against it.
         */
        public final static int INVALID_INPUT = -1987;
        private int ptType;
        private int key;
        /**
         * Each input gets its own lock object, which getSyncRoot hands to callers that synchronize
         * on it.
         */
        private Object syncRoot;
        private String[] parameters;

        public UserInput(int key, String[] parameters) {
            this.key = key;
            this.parameters = parameters;

            this.syncRoot = new Object();
            this.ptType = -1;
        }

        public UserInput(int ptType, int key, String[] parameters) {
            this(key, parameters);
            this.ptType = ptType;
        }

        public int getPtType() {
            return ptType;
        }

        public void setPtType(int ptType) {
            this.ptType = ptType;
        }

        public int getKey() {
            return key;
        }

        public String[] getParameters() {
            return parameters;
        }

        /**
         * Each parameter is parsed with Integer.valueOf, so a non-numeric string throws
         * NumberFormatException. Null or empty parameters give null, not an empty array. Example:
         * {"3","12"} gives {3,12}.
         */
        public int[] getIntParameters() {
            if (this.parameters == null || parameters.length == 0)
                return null;

            int[] value = new int[parameters.length];

            for (int i = 0; i < parameters.length; ++i)
                value[i] = Integer.valueOf(parameters[i]);

            return value;
        }

        /**
         * Returns the current key and leaves INVALID_INPUT in its place. A second call therefore
         * returns -1987, and isValid becomes false.
         */
        public int consume() {
            int temp = key;
            this.key = INVALID_INPUT;
            return temp;
        }

        public boolean isValid() {
            return this.key != INVALID_INPUT;
        }

        public Object getSyncRoot() {
            return this.syncRoot;
        }
    }

    /**
     * Returns null for null or empty text and on any encoding failure. Example: "AB" in a
     * single-byte charset gives 2 bytes plus a trailing 0, so 3 bytes in all.
     */
    public static byte[] buildCStringBody(String text, String culture) {
        if (TextUtils.isEmpty(text))
            return null;

        try {
            byte[] bodyValue = text.getBytes(MiscUtils.cultureToCharsetName(culture));
            int paramLen = bodyValue.length + 1;
            byte[] totalBytes = new byte[paramLen];
            totalBytes[paramLen - 1] = 0;
            System.arraycopy(bodyValue, 0, totalBytes, 0, bodyValue.length);

            return totalBytes;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Each prompt is encoded and ended with a 0 byte, then the prompts are joined in order.
     * Example: "A" and "BC" in a single-byte charset give A,0,B,C,0, five bytes. A null element or
     * a charset failure makes the whole call return null.
     */
    public static byte[] buildMessageBody(String[] prompts, String culture) {
        if (prompts == null || prompts.length == 0)
            return null;

        try {
            List<byte[]> messagePromptBytes = new ArrayList<byte[]>();

            int totalByteCount = 0;
            for (int i = 0; i < prompts.length; ++i) {
                byte[] promptValue = prompts[i].getBytes(MiscUtils.cultureToCharsetName(culture));
                int paramLen = promptValue.length + 1;
                byte[] totalBytes = new byte[paramLen];
                totalBytes[paramLen - 1] = 0;
                System.arraycopy(promptValue, 0, totalBytes, 0, promptValue.length);
                messagePromptBytes.add(totalBytes);

                totalByteCount += paramLen;
            }

            if (messagePromptBytes.size() > 0) {
                byte[] resultBytes = new byte[totalByteCount];
                int index = 0;
                for (int i = 0; i < messagePromptBytes.size(); ++i) {
                    System.arraycopy(messagePromptBytes.get(i), 0, resultBytes, index, messagePromptBytes.get(i).length);
                    index += messagePromptBytes.get(i).length;
                }
                return resultBytes;
            } else {
                messagePromptBytes.clear();
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
