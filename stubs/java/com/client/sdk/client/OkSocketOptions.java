// Stand-in for the socket client's settings (com.client.sdk, not served by any registry).
package com.client.sdk.client;

import com.client.sdk.client.connection.DefaultReconnectManager;

import java.nio.ByteOrder;

public class OkSocketOptions {
    private int connectTimeoutSecond = 3;
    private int delayTime = 5;
    private int writePackageBytes = 100;
    private boolean isFilter;
    private ByteOrder writeByteOrder = ByteOrder.BIG_ENDIAN;
    private DefaultReconnectManager reconnectionManager = new DefaultReconnectManager();

    public OkSocketOptions() {
    }

    private OkSocketOptions(OkSocketOptions base) {
        connectTimeoutSecond = base.connectTimeoutSecond;
        delayTime = base.delayTime;
        writePackageBytes = base.writePackageBytes;
        isFilter = base.isFilter;
        writeByteOrder = base.writeByteOrder;
        reconnectionManager = base.reconnectionManager;
    }

    public int getConnectTimeoutSecond() {
        return connectTimeoutSecond;
    }

    /** Seconds between two heartbeats. */
    public int getDelayTime() {
        return delayTime;
    }

    public int getWritePackageBytes() {
        return writePackageBytes;
    }

    public boolean isFilter() {
        return isFilter;
    }

    /** Byte order of the 4-byte length header of received packets. */
    public ByteOrder getWriteByteOrder() {
        return writeByteOrder;
    }

    /** null: no reconnection. */
    public DefaultReconnectManager getReconnectionManager() {
        return reconnectionManager;
    }

    public static class Builder {
        private final OkSocketOptions options;

        public Builder(OkSocketOptions base) {
            options = new OkSocketOptions(base);
        }

        public Builder setConnectTimeoutSecond(int seconds) {
            options.connectTimeoutSecond = seconds;
            return this;
        }

        public Builder setDelayTime(int seconds) {
            options.delayTime = seconds;
            return this;
        }

        public Builder setWritePackageBytes(int bytes) {
            options.writePackageBytes = bytes;
            return this;
        }

        /** true: received packets with an empty body are dropped. */
        public Builder setIsFilter(boolean isFilter) {
            options.isFilter = isFilter;
            return this;
        }

        public Builder setWriteByteOrder(ByteOrder order) {
            options.writeByteOrder = order;
            return this;
        }

        public Builder setReconnectionManager(DefaultReconnectManager manager) {
            options.reconnectionManager = manager;
            return this;
        }

        public OkSocketOptions build() {
            return new OkSocketOptions(options);
        }
    }
}
