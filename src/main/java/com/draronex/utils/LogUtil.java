package com.draronex.utils;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. A null tag or message is logged as "null" instead of
 * throwing, so logging never breaks the caller.
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        try {
            // String.valueOf turns a null tag or message into "null", and anything Log throws is
            // swallowed, so a log call never fails the caller.
            Log.e(String.valueOf(tag), String.valueOf(msg));
        } catch (Exception ignored) {
        }
    }

    public static void d(String tag, String msg) {
        try {
            Log.d(String.valueOf(tag), String.valueOf(msg));
        } catch (Exception ignored) {
        }
    }

    public static void i(String tag, String msg) {
        try {
            Log.i(String.valueOf(tag), String.valueOf(msg));
        } catch (Exception ignored) {
        }
    }

    /**
     * Upper-case hex bytes separated by one space, e.g. {0x0A, 0xFF} gives "0A FF"; null gives "".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The separator goes only between bytes, so there is no trailing space and an empty
            // array gives "".
            if (i > 0) {
                sb.append(' ');
            }
            // The & 0xFF stops the sign from widening a negative byte: (byte) 0xFF prints as "FF",
            // not "FFFFFFFF".
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
