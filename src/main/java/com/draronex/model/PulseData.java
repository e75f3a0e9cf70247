/*
 * Supplies a fixed one-byte payload, as a new array on each parse call.
 */
package com.draronex.model;

import com.core.interfaces.IPulseSendable;

/**
 * OBD循环监测时的请求指令
 */
public class PulseData implements IPulseSendable {

    @Override
    public byte[] parse() {
        // 默认循环监测的指令
        return new byte[]{0x0A};
    }
}
