// Stand-in for the socket client's connection (com.client.sdk, not served by any registry);
// OkSocket.open gives one.
package com.client.sdk.client.connection;

import com.client.sdk.client.OkSocketOptions;
import com.client.sdk.client.PulseManager;
import com.client.sdk.client.action.SocketActionAdapter;
import com.core.interfaces.ISendable;

public interface IConnectionManager {
    OkSocketOptions getOption();

    void option(OkSocketOptions options);

    void registerReceiver(SocketActionAdapter adapter);

    /** Connects in the background; success and loss are reported to the receivers. */
    void connect();

    void disconnect();

    boolean isConnect();

    /** Writes sendable.parse() as it is, in pieces of at most writePackageBytes. */
    void send(ISendable sendable);

    PulseManager getPulseManager();
}
