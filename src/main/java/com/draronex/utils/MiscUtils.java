/*
 * Static helpers for an Android app. They detect a 64-bit ARM CPU, normalize and compare culture
 * codes such as "zh-CN" and map them to charset names, and convert between bytes, hex strings,
 * IPv4 text, Base64 and big-endian numbers. They also compare dotted version strings, escape text
 * for JSON, build JSON string arrays and open a file in an external viewer. No state is shared, so
 * calls may come in any order.
 */
package com.draronex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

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
     * Returns true if either the "getprop ro.product.cpu.abi" output or Build.CPU_ABI contains
     * "arm64-v8a"; the shell value is a first check and Build.CPU_ABI is always consulted as well.
     */
    public static boolean isArm64() {
        String abi = "unknow";
        try {
            Process p = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
            BufferedReader p_in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // The first line of the process output is read; if no line comes back, the resulting
            // NullPointerException lands in the catch and the value becomes "unknow".
            abi = p_in.readLine().toLowerCase();
            // Order matters: "x86" is tested first, so "x86_64" also maps to "x86", and any value
            // matching none of the patterns collapses to "armeabi".
            if (abi.contains("x86")) {
                abi = "x86";
            } else if (abi.contains("armeabi-v7a")) {
                abi = "armeabi-v7a";
            } else if (abi.contains("arm64-v8a")) {
                abi = "arm64-v8a";
            } else {
                abi = "armeabi";
            }

            p_in.close();
        } catch (Exception e) {
            abi = "unknow";
        }
        String abi2 = Build.CPU_ABI.toLowerCase();

        return (abi.equals("arm64-v8a") || abi2.contains("arm64-v8a"));
    }

    /**
     * A code with a hyphen after position 0 counts as language plus region. Two such codes, or two
     * bare codes, must match exactly, ignoring case. With one of each, the full code must start
     * with the bare one, so "zh-CN" and "zh" match while "zh-CN" and "zh-TW" do not. An empty or
     * null argument gives false.
     */
    public static boolean matchCulture(String culture1, String culture2) {
        if (TextUtils.isEmpty(culture1) || TextUtils.isEmpty(culture2))
            return false;
        if (culture1.indexOf('-') > 0) {
            if (culture2.indexOf('-') > 0)
                return culture1.toLowerCase().equals(culture2.toLowerCase());
            else
                return culture1.toLowerCase().startsWith(
                        culture2.toLowerCase());
        } else {
            if (culture2.indexOf('-') > 0)
                return culture2.toLowerCase().startsWith(
                        culture1.toLowerCase());
            else
                return culture1.toLowerCase().equals(culture2.toLowerCase());
        }
    }


    /**
     * Lower-cases the language and upper-cases the region, so "ZH-cn" becomes "zh-CN"; segments
     * after a second hyphen are dropped. A bare code is lower-cased, and the four listed aliases
     * expand to a full code. A hyphen at index 0 is not treated as a separator.
     */
    public static String fixCulture(String culture) {
        if (culture.indexOf("-") > 0) {
            String[] cs = culture.split("-");
            return cs[0].toLowerCase() + "-" + cs[1].toUpperCase();
        } else {
            culture = culture.toLowerCase();
            switch (culture) {
                case "cn":
                    return "zh-CN";
                case "tw":
                    return "zh-TW";
                case "hk":
                    return "zh-HK";
                case "en":
                    return "en-US";
                default:
                    return culture;
            }
        }
    }

    /**
     * Yields the key used by cultureToCharsetName. For the three Chinese regions it gives the
     * region ("zh-TW" gives "TW"); for any other hyphenated code it gives the upper-cased language
     * ("en-US" gives "EN", "el-GR" gives "EL"). A bare code is simply upper-cased.
     */
    public static String reverseCulture(String culture) {
        if (culture.indexOf("-") > 0) {
            String[] cs = culture.split("-");
            String cs1 = cs[1].toLowerCase();
            switch (cs1) {
                case "cn":
                    return "CN";
                case "tw":
                    return "TW";
                case "hk":
                    return "HK";
                default:
                    return cs[0].toUpperCase();
            }
        } else {
            return culture.toUpperCase();
        }
    }


    /**
     * Each filter string is applied in array order, and the text is cut at that string's last
     * occurrence, removing it and everything after it. For example, "a.b.c" with {"."} gives
     * "a.b". A filter string not found leaves the text unchanged.
     */
    public static String trimEnds(String content, String[] beFilterStrings) {

        if (TextUtils.isEmpty(content))
            return content;
        if (beFilterStrings == null || beFilterStrings.length == 0)
            return content;
        for (int i = 0; i < beFilterStrings.length; i++) {
            int index = content.lastIndexOf(beFilterStrings[i]);
            if (index >= 0)
                content = content.substring(0, index);
        }
        return content;
    }

    public static String trimEndLines(String content) {
        if (TextUtils.isEmpty(content))
            return content;

        // Every CR and LF is removed throughout the string, not only at its end, so "a\r\nb\n"
        // becomes "ab".
        content = content.replaceAll("\\r", "");

        if (TextUtils.isEmpty(content))
            return content;

        content = content.replaceAll("\\n", "");

        return content;

    }

    public static boolean isNumeric(String str) {
        // The pattern is "[0-9]*" with matches(), so an empty string counts as numeric, while
        // signs, decimal points and spaces do not. A null argument throws.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Each candidate is tried in the listed order. A candidate wins if the string survives a round
     * trip: its bytes in the platform default charset, decoded with that candidate, give back an
     * equal string. The first winner is returned, a charset that throws is skipped, and null means
     * none matched. An empty or null input gives "ASCII" at once.
     */
    public static String getEncoding(String str) {
        if (TextUtils.isEmpty(str))
            return "ASCII";
        String encode = null;
        String[] encodeTypes = new String[] {"ASCII", "UTF-8", "UTF-16",
                "ISO-8859-1", "GB2312"};
        for(int i = 0; i < encodeTypes.length; i++) {
            encode = encodeTypes[i];
            try {
                if (str.equals(new String(str.getBytes(), encode))) {
                    return encode;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static final String byteArrayToHexString(byte[] b) {
        // Each byte becomes exactly two upper-case hex digits with no separator; masking with 0xff
        // keeps negative bytes positive, so (byte)-1 gives "FF".
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte aB : b) {
            int v = aB & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return (sb.toString().toUpperCase());
    }

    /**
     * Unlike the other hex helpers, this one puts a space after every byte, including the last:
     * {0x0A, (byte)0xFF} gives "0A FF ". A null or empty array gives null.
     */
    public static String bytes2Hex(byte[] byte_buffer) {
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'};

        if (byte_buffer == null || byte_buffer.length == 0) {
            return null;
        }

        StringBuilder info = new StringBuilder();
        for (byte b : byte_buffer) {
            // The mask after the shift drops the sign bits that >> copies into negative bytes, so
            // the index stays between 0 and 15.
            info.append(hexDigits[(b >> 4) & 0xf]);
            info.append(hexDigits[b & 0xf]);
            info.append(" ");
        }
        return info.toString().toUpperCase();
    }

    /**
     * Formats len bytes starting at start as upper-case pairs. The caller must keep start + len
     * within the array, otherwise indexing throws. A len of 0 gives "".
     */
    public static final String byteArrayToHexString(byte[] b, int start,
                                                    int len) {
        if (b == null)
            return null;
        StringBuilder sb = new StringBuilder(len * 2);
        int v;

        for (int i = start; i < start + len; i++) {
            v = b[i] & 0xff;
            sb.append(String.format(Locale.ENGLISH, "%02X", v));
        }

        return (sb.toString());
    }

    /**
     * Parses pairs of hex digits in either case, so "0aFF" gives {0x0A, (byte)0xFF}. Empty, null
     * or odd-length input gives null.
     */
    public static byte[] hexStringToByteArray(String hex) {

        if (TextUtils.isEmpty(hex)) {
            return null;
        }

        int len = hex.length();
        if (len % 2 > 0) {
            return null;
        }

        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character
                    .digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The culture is first reduced by reverseCulture, so the keys are region codes for Chinese and
     * upper-cased language codes otherwise. "zh-HK" becomes "HK" and gives "GBK"; "ru-RU" becomes
     * "RU" and gives "CP1251"; any unlisted key falls back to "CP1252". A null culture throws
     * inside reverseCulture.
     */
    public static String cultureToCharsetName(String culture) {

        String cs = reverseCulture(culture);
        switch (cs) {
            case "CN":
            case "HK":
                return "GBK";
            case "TW":
                return "BIG5-HKSCS";
            case "EL":
                return "CP1253";
            case "TR":
                return "CP1254";
            case "AR":
            case "FA":
                return "CP1256";
            case "TH":
                return "ISO-8859-11";
            case "VI":
            case "VN":
                return "UTF-8";
            case "PL":
                return "CP1250";
            case "CS":
                return "CP1250";
            case "HU":
                return "CP1250";
            case "RU":
                return "CP1251";
            case "RO":
                return "CP1250";
            case "SR":
                return "CP1251";
            case "KO":
                return "EUC-KR";
            case "JA":
                return "SHIFT_JIS";
            default:
                return "CP1252";

        }
    }

    public static boolean openDocument(String filePath, String type,
                                       Context context) {
        File file = new File(filePath);
        Uri path = Uri.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static long ipToInt(String addr) {
        String[] addrArray = addr.split("\\.");
        return ((long) Integer.parseInt(addrArray[0]) << 24) + (Integer.parseInt(addrArray[1]) << 16)
                + (Integer.parseInt(addrArray[2]) << 8) + Integer.parseInt(addrArray[3]);
    }

    public static String intToIp(int i) {
        // The unsigned shift keeps the top octet in the range 0 to 255 even when i is negative;
        // the masks isolate each lower octet before shifting.
        return (i >>> 24) + "." + ((0x00FFFFFF & i) >> 16) + "."
                + ((0x0000FFFF & i) >> 8) + "." + (0x000000FF & i);
    }

    /**
     * Reads the first four bytes big-endian, so {0,0,1,2} gives 258. The array must hold at least
     * four bytes.
     */
    public static int byteArrayToInt(byte[] data) {
        return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16
                | (data[2] & 0xff) << 8 | (data[3] & 0xff) << 0;

    }

    /**
     * Reads the first eight bytes big-endian into a long. Each byte is masked and widened before
     * shifting, so high bytes do not sign-extend into the upper bits.
     */
    public static long byteArrayToLong(byte[] data) {
        return (long) ((data[0] & 0xff)) << 56L
                | (long) ((data[1] & 0xff)) << 48L
                | (long) ((data[2] & 0xff)) << 40L
                | (long) ((data[3] & 0xff)) << 32L
                | (long) ((data[4] & 0xff)) << 24L
                | (long) ((data[5] & 0xff)) << 16L
                | (long) ((data[6] & 0xff)) << 8L
                | (long) ((data[7] & 0xff)) << 0L;

    }

    /**
     * Encodes the UTF-8 bytes with Android's DEFAULT flags, which wrap the output with line
     * breaks. Empty or null input is returned unchanged.
     */
    public static String stringToBase64(String content) {
        if (TextUtils.isEmpty(content))
            return content;
        try {
            byte[] b = Base64.encode(content.getBytes("UTF-8"),
                    Base64.DEFAULT);
            return new String(b, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reverses stringToBase64 and reads the decoded bytes as UTF-8; malformed Base64 makes
     * Android's decoder throw IllegalArgumentException, which is not caught here.
     */
    public static String stringFromBase64(String content) {
        if (TextUtils.isEmpty(content))
            return content;
        try {
            byte[] b = Base64.decode(content.getBytes("UTF-8"),
                    Base64.DEFAULT);
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares dot-separated parts numerically and returns 1, -1 or 0. The shorter version is
     * padded with zeros, so "1.0" equals "1" and "1.2" is below "1.10". An empty version ranks
     * below any non-empty one. Non-numeric parts throw NumberFormatException.
     */
    public static int numericVersionCompare(String version1, String version2) {
        if (TextUtils.isEmpty(version1) && TextUtils.isEmpty(version2))
            return 0;
        if (TextUtils.isEmpty(version1))
            return -1;
        if (TextUtils.isEmpty(version2))
            return 1;
        String[] sources = version1.split("\\.");
        String[] dests = version2.split("\\.");
        String[] max = dests.length > sources.length ? dests : sources;
        for (int i = 0; i < max.length; i++) {
            int s = 0;
            if (sources.length > i) {
                if (TextUtils.isEmpty(sources[i]))
                    sources[i] = "0";
                // Only one leading zero is stripped here; Integer.valueOf would parse "007" the
                // same way anyway.
                if (sources[i].length() > 1 && sources[i].startsWith("0"))
                    sources[i] = sources[i].substring(1);
                s = Integer.valueOf(sources[i]);
            }

            int d = 0;
            if (dests.length > i) {
                if (TextUtils.isEmpty(dests[i]))
                    dests[i] = "0";
                if (dests[i].length() > 1 && dests[i].startsWith("0"))
                    dests[i] = dests[i].substring(1);
                d = Integer.valueOf(dests[i]);
            }
            if (s != d) {
                if (s > d)
                    return 1;
                else
                    return -1;
            }

            if (i == max.length - 1)
                break;
        }
        return 0;
    }

    public static String formatDate(Date date, String formatString) {
        if (date == null)
            return null;
        if (TextUtils.isEmpty(formatString))
            formatString = "yyyy-MM-dd HH:mm:ss";
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps digits and month names in ASCII whatever the device locale.
        SimpleDateFormat formatter = new SimpleDateFormat(formatString, Locale.US);
        return formatter.format(date);
    }



    public static String deleteSpecifiedCharactersForJson(String str) {
        if (TextUtils.isEmpty(str))
            return str;
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again; a tab, for example, ends up as the two characters \ and t.
        str = str.replaceAll("\\\\", "\\\\\\\\");
        str = str.replaceAll("\\t", "\\\\t");
        str = str.replaceAll("\\r", "\\\\r");
        str = str.replaceAll("\\n", "\\\\n");
        str = str.replaceAll("\"", "\\\\\"");
        str = str.replaceAll("\0", "\\\\0");
        return str.replaceAll("\\f", "\\\\f");
    }

    // Replaces control bytes (except tab, LF, CR) and DEL with spaces
    public static String filter(String oldstr) {
        if (TextUtils.isEmpty(oldstr))
            return "";
        // Works on bytes in the platform default charset. Java bytes are signed, so bytes 0x80 to
        // 0xFF are negative: they reach the else branch and are kept, and multi-byte characters
        // survive. Only 0x00 to 0x1F (other than tab, LF and CR) and 0x7F become spaces.
        byte[] oldbytes = oldstr.getBytes();
        byte[] newbytes = new byte[oldbytes.length];
        for (int i = 0; i < oldbytes.length; i++) {
            if (oldbytes[i] == '\t' || oldbytes[i] == '\n'
                    || oldbytes[i] == '\r') {
                newbytes[i] = oldbytes[i];
            } else if (oldbytes[i] >= 0 && oldbytes[i] <= 0x1F) {
                newbytes[i] = ' ';
            } else if (oldbytes[i] >= 0x7F) {
                newbytes[i] = ' ';
            } else {
                newbytes[i] = oldbytes[i];
            }
        }
        return new String(newbytes);
    }

    /**
     * Runs filter first, then escapes in a single pass, so a backslash introduced by one escape is
     * never processed again. The result matches deleteSpecifiedCharactersForJson for CR, LF, tab,
     * quote and backslash.
     */
    public static String deleteSpecifiedCharactersForJsonFast(String str) {
        if (TextUtils.isEmpty(str))
            return str;
        str = filter(str);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char index = str.charAt(i);
            if (index == '\r')
                result.append("\\r");
            else if (index == '\n')
                result.append("\\n");
            else if (index == '\t')
                result.append("\\t");
            else if (index == '\f')
                result.append("\\f");
            else if (index == '\"')
                result.append("\\\"");
            else if (index == '\0')
                result.append("\\0");
            else if (index == '\\')
                result.append("\\\\");
            else if (index == 0x01)
                result.append("");
            else if (index == 0x02)
                result.append("");
            else if (index == 0x03)
                result.append("");
            else if (index == 0x04)
                result.append("");
            else if (index == 0x05)
                result.append("");
            else if (index == 0x06)
                result.append("");
            else if (index == 0x07)
                result.append("");
            else if (index == '\b')
                result.append("");
            else if (index == 0x09)
                result.append("");
            else if (index == 0x0B)
                result.append("");

            else
                result.append(index);
        }

        return result.toString();

    }

    /**
     * An interruption is caught and printed, and the method returns early without rethrowing.
     */
    public static void sleep(int millisec) {
        try {
            Thread.sleep(millisec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null array gives the literal text null and an empty one gives []. Each element is wrapped
     * in quotes unchanged, a null element becomes "", and commas go between elements only: {"a",
     * null} gives ["a",""].
     */
    public static String toJsonArrayString(String[] arrs) {
        if (arrs == null)
            return "null";
        else if (arrs.length == 0)
            return "[]";
        else {
            StringBuilder strjson = new StringBuilder();
            strjson.append("[");
            int index = 0;
            for (String str : arrs) {
                if (str == null)
                    strjson.append("\"\"");
                else
                    strjson.append("\"" + str + "\"");
                if (index < arrs.length - 1)
                    strjson.append(",");
                ++index;
            }
            strjson.append("]");
            return strjson.toString();
        }
    }

    /**
     * Same output rules as the array overload: null gives null, an empty list gives [], and a null
     * element gives "".
     */
    public static String toJsonArrayString(List<String> list) {
        if (list == null)
            return "null";
        else if (list.size() == 0)
            return "[]";
        else {
            StringBuilder strjson = new StringBuilder();
            strjson.append("[");
            int index = 0;
            for (String str : list) {
                if (str == null)
                    strjson.append("\"\"");
                else
                    strjson.append("\"" + str + "\"");
                if (index < list.size() - 1)
                    strjson.append(",");
                ++index;
            }
            strjson.append("]");
            return strjson.toString();
        }
    }

    /**
     * Accepts null. Any exception from close is printed rather than thrown, so a caller can use
     * this in cleanup code without its own try block.
     */
    public static void closeObject(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
