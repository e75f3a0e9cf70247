/*
 * Stateless static helpers: CPU ABI detection, locale-tag matching and normalizing with a mapping
 * to legacy charset names, string trimming and charset guessing, and hex, byte, int and IP
 * conversions. It also covers Base64, dotted-version comparison, date formatting, JSON string
 * escaping and array building, and small sleep, close and file-opening helpers. The only calls
 * between them are cultureToCharsetName using reverseCulture, both toJsonArrayString overloads
 * using deleteSpecifiedCharactersForJson, and the fast escaper running filter first.
 */
package com.draronex.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.draronex.utils.StringUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class MiscUtils {
    /**
     * Reads the ro.product.cpu.abi system property and also checks Build.CPU_ABI; either one
     * naming arm64-v8a gives true.
     */
    public static boolean isArm64() {
        String abi = null;

        try {
            Process process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // A missing first line makes toLowerCase throw, which the catch turns into "unknow",
            // leaving only the Build.CPU_ABI check.
            String cpuAbi = reader.readLine().toLowerCase();

            // The checks run in order, so a value containing "x86" or "armeabi-v7a" is never
            // classed as arm64 here.
            if (cpuAbi.contains("x86")) {
                abi = "x86";
            } else {
                if (cpuAbi.contains("armeabi-v7a")) {
                    abi = "armeabi-v7a";
                } else if ( cpuAbi.contains("arm64-v8a") ) {
                    abi = "arm64-v8a";
                } else {
                    abi = "armeabi";
                }
            }
            reader.close();
        } catch (Exception e) {
            abi = "unknow";
        }

        String buildabi =  Build.CPU_ABI.toLowerCase();
        if ("arm64-v8a".equals(abi) || buildabi.contains("arm64-v8a")) {
            return true;
        }

        return false;
    }

    /**
     * 语言区域的模糊比较
     */
    public static boolean matchCulture(String source, String target) {
        // Null or empty on either side never matches.
        if(TextUtils.isEmpty(source) || TextUtils.isEmpty(target)) {
            return false;
        }

        int s = source.indexOf('-');
        int t = target.indexOf('-');

        // indexOf > 0 counts a tag as region-qualified only when its hyphen is after the first
        // character.
        if(s > 0) {
            if(t > 0) {
                return source.toLowerCase().equals(target.toLowerCase());
            }

            // One side tagged and the other not is a case-insensitive prefix test, so "zh-CN"
            // matches "zh".
            return source.toLowerCase().startsWith(target.toLowerCase());
        }

        if(t > 0) {
            return target.toLowerCase().startsWith(source.toLowerCase());
        }

        return source.toLowerCase().equals(target.toLowerCase());
    }

    /**
     * Lowercases the language and uppercases the region, so "ZH-cn" becomes "zh-CN"; a null input
     * throws.
     */
    public static String fixCulture(String culture) {
        if (culture.indexOf("-") > 0) {
            String xyz[] = culture.split("-");
            // Only the first two parts are kept, so "zh-Hant-TW" gives "zh-HANT".
            return xyz[0].toLowerCase() + "-" + xyz[1].toUpperCase();
        }

        String cn = culture.toLowerCase();
        switch (cn) {
            case "en":
                return "en-US";
            case "cn":
                return "zh-CN";
            case "tw":
                return "zh-TW";
            case "hk":
                return "zh-HK";
        }

        // Untagged codes outside the switch are just lowercased, so "FR" gives "fr".
        return cn;
    }

    /**
     * A tagged culture gives its region for -CN, -TW and -HK and its language otherwise, so "ru-RU"
     * gives "RU"; untagged input is just uppercased.
     */
    public static String reverseCulture(String culture) {
        if (StringUtils.isNull(culture)) {
            return "CN";
        }

        if (culture.indexOf("-") > 0) {
            switch (culture.split("-")[1].toLowerCase()) {
                case "cn":
                    return "CN";
                case "tw":
                    return "TW";
                case "hk":
                    return "HK";
                default:
                    return culture.split("-")[0].toUpperCase();
            }
        } else {
            return culture.toUpperCase();
        }
    }

    /**
     * 从每个符号最后出现的位置截断字符串
     */
    public static String trimEnds(String botline, String[] charsets) {
        if(TextUtils.isEmpty(botline)) {
            return botline;
        }

        if(charsets == null || charsets.length == 0) {
            return botline;
        }

        for(int i=0; i < charsets.length; i ++) {
            int p = botline.lastIndexOf(charsets[i]);
            if(p >= 0) {
                botline = botline.substring(0, p);
            }
        }

        return botline;
    }

    /**
     * Removes every CR and LF anywhere in the text, not only at the end, so "a\r\nb\n" gives "ab".
     */
    public static String trimEndLines(String botline) {
        if(TextUtils.isEmpty(botline)) {
            return botline;
        }

        botline = botline.replaceAll("\\r","");
        if(TextUtils.isEmpty(botline)) {
            return botline;
        }

        botline = botline.replaceAll("\\n","");
        if(TextUtils.isEmpty(botline)) {
            return botline;
        }

        return botline;
    }

    /**
     * 确定字符串是否为数字
     */
    public static boolean isNumeric(String str) {
        // "[0-9]*" also matches an empty string, so "" gives true, while "-1" and "1.5" give
        // false; a null input throws.
        Pattern pattern = Pattern.compile("[0-9]*");   
        return pattern.matcher(str).matches();   
    }

    /**
     * 获取字符串编码
     */
    public static String getEncoding(String str) {
        // An empty or null input is reported as "ASCII".
        if(TextUtils.isEmpty(str)) {
            return "ASCII";
        }
        String[] encode = new String[] {
                "ASCII",
                "UTF-8",
                "UTF-16",
                "ISO-8859-1",
                "GB2312"
        };

        for(int i=0; i < encode.length; i ++) {
            String encoding = encode[i];
            try {
                // Returns the first charset whose decoding of str's default-charset bytes rebuilds
                // str. With Android's UTF-8 default, plain ASCII text stops at "ASCII", and
                // charsets that throw are skipped.
                if(str.equals(new String(str.getBytes(), encoding))){
                    return encoding;
                }
            } catch(Exception ex) {

            }
        }

        // Null when no candidate rebuilds the string.
        return null;
    }

    public final static String byteArrayToHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(2 * bytes.length);
        for(byte b : bytes) {
            // Masking gives the unsigned value, so (byte)0xFF becomes 255 rather than -1; the
            // unpadded result for {0x0A, (byte)0xFF} would be "AFF", so single digits get a
            // leading '0' to give "0AFF".
            int v = b & 0xFF;
            if(v < 0x10) {
                stringBuilder.append('0');
            }
            stringBuilder.append(Integer.toHexString(b & 0xFF));
        }
        return stringBuilder.toString().toUpperCase();
    }
    /**
     * Each byte becomes two uppercase digits and a space, so {0x0A, (byte)0xFF} gives "0A FF "
     * with a trailing space; null or empty input gives null.
     */
    public static String bytes2Hex(byte[] bts) {
        if(bts == null || bts.length == 0) {
            return null;
        }
        char[] hexArray = "0123456789abcdef".toCharArray();
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : bts) {
            // b >> 4 keeps the sign, but & 0x0F leaves only the high nibble as an index from 0 to
            // 15.
            stringBuilder.append(hexArray[(b >> 4 & 0x0F)]);
            stringBuilder.append(hexArray[b & 0x0F]);
            stringBuilder.append(" ");
        }
        return stringBuilder.toString().toUpperCase();
    }

    /**
     * Formats bytes[index] through bytes[index + size - 1] with no bounds check, so index + size
     * must not exceed the array length; size 0 gives "".
     */
    public final static String byteArrayToHexString(byte[] bytes, int index, int size) {
        if(bytes == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder(2 * size);
        for(int i=index; i < index + size; i ++) {
            int v = bytes[i] & 0xFF;

            stringBuilder.append(String.format(Locale.ENGLISH, "%02X", v));
        }
        return stringBuilder.toString();
    }

    /**
     * Pairs of hex digits become one byte each, so "0AFF" gives {0x0A, (byte)0xFF}; empty, null or
     * odd-length input gives null.
     */
    public static byte[] hexStringToByteArray(String s) {
        if(TextUtils.isEmpty(s)) {
            return null;
        }

        int len = s.length();
        if(len%2 > 0) {
            return null;
        }

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static String cultureToCharsetName(String culture) {
        // It runs through reverseCulture first, so "ru-RU" is looked up as "RU".
        culture = reverseCulture(culture);

        // Unlisted codes fall to CP1252, for example "en-US" becomes "EN", while "zh-TW" becomes
        // "TW" and maps to BIG5-HKSCS.
        switch (culture) {
            case "CS":
            case "HU":
            case "RO":
            case "PL":
                return "CP1250";
            case "RU":
            case "SR":
                return "CP1251";
            case "EL":
                return "CP1253";
            case "AR":
            case "FA":
                return "CP1256";
            case "JA":
                return "SHIFT_JIS";
            case "KO":
                return "EUC-KR";
            case "CN":
            case "HK":
            case "ZH":
                return "GBK";
            case "TH":
                return "ISO-8859-11";
            case "TW":
                return "BIG5-HKSCS";
            case "TR":
                return "CP1254";
            case "VI":
            case "VN":
                return "UTF-8";
            default:
                return "CP1252";
        }
    }

    /**
     * Builds a file: URI with the given MIME type and returns whether an activity was found to
     * open it.
     */
    public static boolean openDocument(String path, String type, Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(path);
        intent.setDataAndType(Uri.fromFile(file), type);
        // NEW_TASK lets this start an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Only ActivityNotFoundException is turned into false; any other failure propagates.
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // no program available to handle MIME type
            return false;
        }
    }

    public static long ipToInt(String ipAddress) {
        String[] ipstr = ipAddress.split("\\.");
        return ((Long.parseLong(ipstr[0]) << 24) + (Long.parseLong(ipstr[1]) << 16)
                + (Long.parseLong(ipstr[2]) << 8) + Long.parseLong(ipstr[3]));
    }

    public static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        // The & 0xff drops the sign bits that >> 24 copies in from a negative int.
        sb.append(String.valueOf((ipInt >> 24) & 0xff)).append(".");
        sb.append(String.valueOf((ipInt & 0xffffff) >> 16 & 0xff)).append(".");
        sb.append(String.valueOf((ipInt & 0xffff) >> 8 & 0xff)).append(".");
        sb.append(String.valueOf(ipInt & 0xff));

        return sb.toString();
    }

    /**
     * Reads only the first four bytes, big-endian, so {0, 0, 1, 2} gives 258; each mask removes
     * the sign extension of a negative byte.
     */
    public static int byteArrayToInt(byte[] b) {
        return b[0] << 24 & 0xff000000
                | b[1] << 16 & 0x00ff0000
                | b[2] << 8 & 0x0000ff00
                | b[3] << 0 & 0x000000ff;
    }

    /**
     * & 0xffL widens each byte to long before shifting; an int shift by 56 would wrap to a shift
     * by 24.
     */
    public static long byteArrayToLong(byte[] b) {
        return (b[0] & 0xffL) << 56
                | (b[1] & 0xffL) << 48
                | (b[2] & 0xffL) << 40
                | (b[3] & 0xffL) << 32
                | (b[4] & 0xffL) << 24
                | (b[5] & 0xffL) << 16
                | (b[6] & 0xffL) << 8
                | (b[7] & 0xffL) << 0;
    }

    /**
     * Encodes the UTF-8 bytes with Base64.DEFAULT, which inserts line breaks, so "hi" gives
     * "aGk=\n"; null or empty input is returned as is.
     */
    public static String stringToBase64(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            byte[] bytes = Base64.encode(text.getBytes("UTF-8"), Base64.DEFAULT);
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String stringFromBase64(String data) {
        if (TextUtils.isEmpty(data)) {
            return data;
        }
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is not caught
            // here.
            byte[] bytesResult = Base64.decode(data.getBytes("UTF-8"), Base64.DEFAULT);
            return new String(bytesResult, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares dot-separated numbers part by part and returns 1, -1 or 0, so "1.10" vs "1.9" gives
     * 1; an empty side counts as lower.
     */
    public static int numericVersionCompare(String source, String target) {
        if (TextUtils.isEmpty(source) && TextUtils.isEmpty(target)) {
            return 0;
        }

        if (TextUtils.isEmpty(source)) {
            return -1;
        }

        if (TextUtils.isEmpty(target)) {
            return 1;
        }

        String[] arraySource = source.split("\\.");
        String[] arrayTarget = target.split("\\.");
        // Loops over the longer list, and a missing part stays 0, so "1.0" and "1" compare equal.
        String[] arrayMax = arrayTarget.length > arraySource.length ? arrayTarget : arraySource;

        for (int i=0; i < arrayMax.length; i ++) {
            int s = 0;
            int t = 0;

            if (arraySource.length > i) {
                // An empty part, as in "1..2", counts as 0.
                if (TextUtils.isEmpty(arraySource[i])) {
                    arraySource[i] = "0";
                }
                if (arraySource[i].length() > 1 && arraySource[i].startsWith("0")) {
                    arraySource[i] = arraySource[i].substring(1);
                }
                // A non-numeric part throws NumberFormatException to the caller.
                s = Integer.valueOf(arraySource[i]);
            }
            if (arrayTarget.length > i) {
                if (TextUtils.isEmpty(arrayTarget[i])) {
                    arrayTarget[i] = "0";
                }
                if (arrayTarget[i].length() > 1 && arrayTarget[i].startsWith("0")) {
                    arrayTarget[i] = arrayTarget[i].substring(1);
                }
                t = Integer.valueOf(arrayTarget[i]);
            }
            if (s != t) {
                return s > t ? 1 : -1;
            }

            if (i == arrayMax.length - 1) {
                break;
            }
        }

        return 0;
    }

    /**
     * A null date gives null; an empty pattern falls back to "yyyy-MM-dd HH:mm:ss", and Locale.US
     * keeps digits and names in English.
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return null;
        }

        if (TextUtils.isEmpty(pattern)) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        return sdf.format(date);
    }

    public static String deleteSpecifiedCharactersForJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return json;
        }
        // Backslashes are doubled first so that the escapes added by later lines are not doubled
        // again, for example a"b becomes a\"b.
        json = json.replaceAll("\\\\", "\\\\\\\\");
        json = json.replaceAll("\\t", "\\\\t");
        json = json.replaceAll("\\r", "\\\\r");
        json = json.replaceAll("\\n", "\\\\n");
        json = json.replaceAll("\"", "\\\\\"");
        json = json.replaceAll("\0", "\\\\0");
        json = json.replaceAll("\\f", "\\\\f");

        return json;
    }

    public static String filter(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        // Uses the default charset, UTF-8 on Android, both here and when rebuilding the string
        // below.
        byte[] srcBytes =content.getBytes();

        byte[] destBytes = new byte[srcBytes.length];

        for (int i = 0; i < srcBytes.length; i++) {

            final byte srcByte = srcBytes[i];

            destBytes[i] = srcByte;

            if (!(srcByte == '\t' || srcByte == '\n' || srcByte == '\r')) {

                // Java bytes are signed, so only 0x7F passes the >= 127 test, and the negative
                // bytes of multi-byte characters are kept.
                if (srcByte >= 0 && srcByte <= 31 || srcByte >= 127) {

                    destBytes[i] = ' ';

                }

            }

        }

        String result = new String(destBytes);

        return result;
    }

    /**
     * Runs filter first, then escapes CR, LF, tab, quote and backslash in one pass over the
     * characters, so a tab becomes \t and a quote becomes \".
     */
    public static String deleteSpecifiedCharactersForJsonFast(String json) {
        if (TextUtils.isEmpty(json)) {
            return json;
        }
        json = filter(json);

        StringBuilder sb = new StringBuilder();
        for (int i=0; i < json.length(); i ++) {
            char c = json.charAt(i);
            if (c == '\r') {
                sb.append("\\r");
            } else  if (c == '\n') {
                sb.append("\\n");
            } else  if (c == '\t') {
                sb.append("\\t");
            } else  if (c == '\f') {
                sb.append("\\f");
            }  else  if (c == '\"') {
                sb.append("\\\"");
            } else  if (c == '\0') {
                sb.append("\\0");
            }  else  if (c == '\\') {
                sb.append("\\\\");
            } else  if (c == 1) {
                sb.append("");
            } else  if (c == 2) {
                sb.append("");
            } else  if (c == 3) {
                sb.append("");
            } else  if (c == 4) {
                sb.append("");
            } else  if (c == 5) {
                sb.append("");
            } else  if (c == 6) {
                sb.append("");
            } else  if (c == 7) {
                sb.append("");
            }  else  if (c == 8) {
                sb.append("");
            }  else  if (c == 9) {
                sb.append("");
            } else  if (c == 11) {
                sb.append("");
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }


    /**
     * Exceptions are printed, not rethrown, so an interrupt ends the sleep early and the caller's
     * interrupted status stays cleared.
     */
    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The sleep runs on a new thread, so the calling thread returns at once.
     */
    public static void sleepTimes(int milliseconds) {
        new Thread(() -> {
            try {
                Thread.sleep(milliseconds);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Null gives "null"; null items become "" and the others are escaped, so {"a", null} gives
     * ["a",""].
     */
    public static String toJsonArrayString(String[] array) {
        if (array == null) {
            return "null";
        }

        if (array.length == 0) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        int i = 0;
        for (String s : array) {
            if (s == null) {
                builder.append("\"\"");
            } else {
                // Items are quoted and escaped.
                builder.append("\"" + deleteSpecifiedCharactersForJson(s) + "\"");
            }
            // A comma follows every item except the last.
            if (i < array.length - 1) {
                builder.append(",");
            }
            i ++;
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Same output as the array overload, counted by list size.
     */
    public static String toJsonArrayString(List<String> array) {
        if (array == null) {
            return "null";
        }

        if (array.size() == 0) {
            return "[]";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("[");
        int i = 0;
        for (String s : array) {
            if (s == null) {
                builder.append("\"\"");
            } else {
                builder.append("\"" + deleteSpecifiedCharactersForJson(s) + "\"");
            }
            if (i < array.size() - 1) {
                builder.append(",");
            }
            i ++;
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * Null is ignored, and close failures are printed rather than thrown.
     */
    public static void closeObject(Closeable object) {
        if (object == null) {
            return;
        }

        try {
            object.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
