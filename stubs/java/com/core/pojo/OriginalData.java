// Stand-in for the socket client's received packet (com.core, not served by any registry): the
// body that followed a 4-byte length header.
package com.core.pojo;

public class OriginalData {
    private final byte[] bodyBytes;

    public OriginalData(byte[] bodyBytes) {
        this.bodyBytes = bodyBytes;
    }

    public byte[] getBodyBytes() {
        return bodyBytes;
    }
}
