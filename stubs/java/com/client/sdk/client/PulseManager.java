// Stand-in for the socket client's heartbeat (com.client.sdk, not served by any registry): once
// pulse() is called, the pulse packet is sent every OkSocketOptions delayTime seconds while the
// connection is up; each send that is not answered by feed() counts as missed, and after 5 missed
// heartbeats the connection is treated as lost.
package com.client.sdk.client;

import com.core.interfaces.IPulseSendable;

public interface PulseManager {
    PulseManager setPulseSendable(IPulseSendable sendable);

    void pulse();

    void feed();
}
