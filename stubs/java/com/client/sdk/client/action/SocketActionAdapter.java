// Stand-in for the socket client's event listener (com.client.sdk, not served by any registry):
// every event does nothing until overridden. Events arrive on the Android main thread.
package com.client.sdk.client.action;

import com.client.sdk.client.ConnectionInfo;
import com.core.interfaces.IPulseSendable;
import com.core.pojo.OriginalData;

public abstract class SocketActionAdapter {
    public static final String ACTION_CONNECTION_SUCCESS = "action_connection_success";
    public static final String ACTION_DISCONNECTION = "action_disconnection";
    public static final String ACTION_READ_RESPONSE = "action_read_response";
    public static final String ACTION_PULSE_REQUEST = "action_pulse_request";

    public void onSocketConnectionSuccess(ConnectionInfo info, String action) {
    }

    /** e is null when the app itself disconnected. */
    public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
    }

    public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
    }

    public void onPulseSend(ConnectionInfo info, IPulseSendable data) {
    }
}
