// Stand-in for the socket client's sendable (com.core, not served by any registry): what
// IConnectionManager.send writes, as the bytes parse() returns.
package com.core.interfaces;

public interface ISendable {
    byte[] parse();
}
