/*
 * Two callbacks: one sends a text message with an int flag, the other sends a SharedMessage.
 */
package com.draronex.appcore.zoo;

import com.ralmezo.platform.SharedMessage;

/**
 * 消息通知接口
 */
public interface IRunnerMessageNotifier {
    void sendMessageToFrontEnd(String message, int flag);

    void sendMessageToDAVM(SharedMessage sharedMessage);
}
