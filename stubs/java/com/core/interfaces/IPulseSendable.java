// Stand-in for the socket client's heartbeat packet (com.core, not served by any registry).
package com.core.interfaces;

public interface IPulseSendable extends ISendable {
}
