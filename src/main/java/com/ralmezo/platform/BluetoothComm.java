/*
 * Wraps the BleConnector singleton in static methods for connecting, sending and receiving bytes.
 * connect asks the connector to start when it is not connected and then polls its state for about
 * one second. sendData transmits only while connected and logs the bytes as hex. For reads,
 * getData takes one char, and getBytes drains the connector's shared read queue into a caller
 * buffer, waiting up to a timeout when the queue is empty. A static flag records a successful
 * connect, and a context can be stored for later use.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.util.Log;

import com.peldatix.obdbluetooth.BleConnector;
import com.draronex.common.Utils;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bluetooth Communication class
 */
public class BluetoothComm {
    private static final String TAG = "BluetoothComm->";
    private static boolean isPrint;
    private static Context context;

    /**
     * Set to true by connectWrap after a successful connect.
     */
    private static AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Store activity context
     *
     * @param ctx
     */
    public static void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * 蓝牙通讯连接
     *
     * @param deviceAddress
     * @return true 表示连接成功
     * @return false 表示连接失败
     */
    private static boolean doConnect(String deviceAddress) {
        // start is called only when not already connected; the loop then checks every 10 ms for at
        // most 100 rounds, roughly one second, and the final isConnected call decides the result,
        // so an existing connection returns true at once.
        boolean success = false;
        if (!BleConnector.getInstance().isConnected()) {
            BleConnector.getInstance().start();
            for (int i = 0; i < 100; ++i) {
                Utils.sleep(10);
                if (BleConnector.getInstance().isConnected()) {
                    break;
                }
            }
        }
        success = BleConnector.getInstance().isConnected();
        return success;
    }

    /**
     * Prints the first len bytes as two-digit uppercase hex separated by spaces, e.g. {0x0A, -1}
     * gives "0A FF "; the & 0xff stops negative bytes from sign-extending. Nothing is logged for a
     * null or empty array.
     */
    private static void logs(byte[] b, String tag, int len) {
        if (b != null && b.length > 0) {
            StringBuilder sb = new StringBuilder(b.length * 3);
            for (int i = 0; i < len; i++) {
                sb.append(String.format(Locale.ENGLISH, "%02X ", b[i] & 0xff));
            }
            Log.d(tag, sb.toString());
        }
    }

    /**
     * 进行蓝牙连接，返回连接结果
     *
     * @param deviceAddress 被连接蓝牙的设备地址
     * @return true表示连接成功，false连接失败
     */
    private static boolean connectWrap(String deviceAddress) {
        if (!doConnect(deviceAddress)) { // 连接失败，返回false
            return false;
        }

        isRunning.set(true);
        return true;
    }

    /**
     * Connect to bluetooth
     *
     * @param deviceAddress
     * @return true if connect success
     */
    public static boolean connect(String deviceAddress) {
        if (!connectWrap(deviceAddress)) {
            return false;
        }
        return true;
    }

    public static boolean sendData(byte[] data) {
        // Returns false without sending when there is no connection; otherwise the result of the
        // connector's send is returned.
        boolean card = isConnected();
        if (!card) {
            return false;
        }

        // data must be non-null here because its length is read.
        logs(data, TAG+"send:", data.length);

        return BleConnector.getInstance().send(data);
    }

    public static char getData() {
        // Reads a single char, passing 1000 as the timeout to the connector.
        char data = BleConnector.getInstance().read(1000);
        return data;
    }

    /**
     * 阻塞接收数据
     *
     * @param buf 接收的数据
     * @param off 存放数据偏移位置
     * @param timeout 接收超时时间
     * @return 返回读取数据长度
     */
    public static int getBytes(byte[] buf, int off, int timeout) {
        // BleConnector's receive FIFO, shared by every caller; drained under its own lock so that
        // one read takes a consistent batch.
        ConcurrentLinkedQueue<Byte> mQueue = BleConnector.getInstance().getReadQueue();

        // A timeout of zero or less makes the call non-blocking: it never waits.
        if (mQueue.isEmpty() && timeout > 0) {
            waitDataAvailable(mQueue, timeout);
        }

        if (mQueue.isEmpty()) {
            // -1 means the wait ran out with no data; 0 means a non-blocking call found the queue
            // empty.
            if (timeout > 0) {
                return -1;
            }
            return 0;
        }

        int bytesReaded = 0;
        synchronized (mQueue) {
            // The count is capped by both the queued bytes and the room after off, e.g. 10 queued,
            // buf length 8, off 2 gives 6 copied and 4 left queued.
            bytesReaded = Math.min(mQueue.size(), buf.length - off);
            for (int i = 0; i < bytesReaded; ++i) {
                int bval = mQueue.poll();
                // Maps a negative byte value into 0..255 before the cast, which stores the low 8
                // bits.
                if (bval < 0) {
                    bval = 256 + bval;
                }
                buf[off + i] = (byte)bval;
            }
        }

        return bytesReaded;
    }

    // Busy-waits until the queue has data or the timeout elapses
    private static void waitDataAvailable(ConcurrentLinkedQueue<Byte> mQueue, int timeout) {
        long lastTime = System.currentTimeMillis();
        // Nothing is returned; the caller checks the queue again afterwards to tell arrival from
        // timeout.
        while (true && mQueue.isEmpty()) {
            if (System.currentTimeMillis() - lastTime >= timeout) {
                break;
            }
        }
    }

    public static void clearBuffer() {
        BleConnector.getInstance().clear();
    }

    public static boolean isConnected() {
        return BleConnector.getInstance().isConnected();
    }

    public static synchronized void close() {
        Log.d(TAG, "------------->close");
        // Returns early while a connection exists; only when disconnected does it call
        // close(null), whose body is empty.
        if (isConnected()) {
            return;
        }

        close(null);
    }

    static synchronized public void close(Exception e) {
    }

    /**
     * Splits a char big-endian, high byte first, e.g. 'A' (0x0041) gives {0x00, 0x41}.
     */
    public static byte[] charToByte(char c) {
        byte[] b = new byte[2];
        b[0] = (byte) ((c & 0xFF00) >> 8);
        b[1] = (byte) (c & 0xFF);
        return b;
    }


}
