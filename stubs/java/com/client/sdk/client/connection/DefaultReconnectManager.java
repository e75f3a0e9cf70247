// Stand-in for the socket client's reconnection policy (com.client.sdk, not served by any
// registry): after a connection is lost or fails, try again 5 s later, then 10 s, ... (at most
// 30 s apart), and give up after 12 failed tries. A disconnect() by the app never reconnects.
package com.client.sdk.client.connection;

public class DefaultReconnectManager {
    private static final int MAX_TRIES = 12;

    /** Milliseconds to wait before try number attempt (1, 2, ...), or -1 to give up. */
    public long delayMillis(int attempt) {
        return attempt > MAX_TRIES ? -1 : Math.min(attempt, 6) * 5000L;
    }
}
