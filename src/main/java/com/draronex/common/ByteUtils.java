/*
 * Converts between Java numbers or strings and byte arrays, and parses packed binary buffers. The
 * helpers differ in byte order: the convertTo methods, shortToByte, byteToShort and the
 * convertCBinary length header are big-endian, while longToBytes, bytesToLong, bytesToInteger and
 * intToByte are little-endian, so writers and readers must be paired by order. A C string is its
 * bytes followed by one 0 byte; a C binary block is a 2-byte big-endian length followed by the
 * data. Finder walks one buffer with a mutable cursor that each find, next or skip call advances,
 * so reads must follow the buffer's field order.
 */
package com.draronex.common;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 字节工具集
 */
public class ByteUtils {

    /**
     * Little-endian: byte i holds bits 8i to 8i+7, so 0x0102 gives {0x02,0x01,0,0,0,0,0,0};
     * bytesToLong reads it back.
     */
    public static byte[] longToBytes(long values) {
        byte[] buffer = new byte[8];
        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (values >> i * 8);
        }
        return buffer;
    }

    /**
     * 字节转换成Long数据
     */
    public static long bytesToLong(byte[] byteNum) {
        // Exactly 8 bytes are required; null, shorter or longer input all throw
        // NullPointerException. The loop starts at the last byte, so index 0 ends up least
        // significant.
        if (null == byteNum || byteNum.length != 8) {
            throw new NullPointerException("非法集合或集合为空！");
        } else {
            long data = 0;
            for (int n = byteNum.length - 1; n >= 0; n--) {
                data = data << 8 | (byteNum[n] & 0xff);
            }
            return data;
        }
    }

    /**
     * Same little-endian reading as bytesToLong over exactly 4 bytes: {0x78,0x56,0x34,0x12} gives
     * 0x12345678; the & 0xff keeps negative bytes from sign-extending into higher bits.
     */
    public static int bytesToInteger(byte[] byteNum) {
        if (null == byteNum || byteNum.length != 4) {
            throw new NullPointerException("非法集合或集合为空！");
        } else {
            int data = 0;
            for (int n = byteNum.length - 1; n >= 0; n--) {
                data = data << 8 | (byteNum[n] & 0xff);
            }
            return data;
        }
    }

    // 将两个字节(大端)转换成short
    public static int byteToShort(byte[] b) {
        // Signed big-endian, and b must hold exactly two bytes, because put throws on more and
        // getShort throws on fewer; {0xFF,0xFE} gives -2, widened to int.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(b);
        buffer.flip();
        return buffer.getShort();
    }

    /**
     * 字节数组转换短整型
     *
     * @param buffer 字节集合
     * @param offset 偏移量
     * @param size   数据长度
     * @return 返回2字节的short
     */
    public static short convertToShort(byte[] buffer, int offset, int size) throws IndexOutOfBoundsException {
        //验证数据有效性
        if (buffer == null || buffer.length < (offset + size) || size < 2) {
            throw new IndexOutOfBoundsException();
        }

        // size only gates the check; exactly two bytes at offset are read big-endian, and the
        // short cast drops the sign-extended bits of the first byte, so {0x12,0x34} gives 4660.
        return (short) ((buffer[offset] << 8) | (buffer[offset + 1] & 0xff));
    }

    /**
     * 字节数组转换整型
     *
     * @param buffer 字节集合
     * @param offset 偏移量
     * @param size   数据长度
     * @return 返回4字节的int
     */
    public static int convertToInt(byte[] buffer, int offset, int size) throws IndexOutOfBoundsException {
        //验证数据有效性
        if (buffer == null || buffer.length < (offset + size) || size < 4) {
            throw new IndexOutOfBoundsException();
        }

        // The first byte needs no mask because shifting by 24 pushes its sign-extended bits out of
        // the int; {0,0,1,0} gives 256.
        return ((buffer[offset] << 24) | ((buffer[offset + 1] & 0xff) << 16) | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff));
    }

    /**
     * 字节数组转换长整型
     *
     * @param buffer 字节集合
     * @param offset 偏移量
     * @param size   数据长度
     * @return 返回8字节的long
     */
    public static long convertToLong(byte[] buffer, int offset, int size) throws IndexOutOfBoundsException {
        //验证数据有效性
        if (buffer == null || buffer.length < (offset + size) || size < 8) {
            throw new IndexOutOfBoundsException();
        }
        // Shifting the first byte by 56 discards its sign extension, so only its own 8 bits remain
        // and a leading 0xFF yields a negative long.
        return ((((long) buffer[offset]) << 56) | (((long) buffer[offset + 1] & 0xff) << 48) |
                (((long) buffer[offset + 2] & 0xff) << 40) | (((long) buffer[offset + 3] & 0xff) << 32) |
                (((long) buffer[offset + 4] & 0xff) << 24) | (((long) buffer[offset + 5] & 0xff) << 16) |
                (((long) buffer[offset + 6] & 0xff) << 8) | ((long) buffer[offset + 7] & 0xff));
    }

    /**
     * 转换字符型C
     */
    public static byte[] convertCStringBytes(String val) throws UnsupportedEncodingException {
        // Null or empty input yields a lone terminator, so the result always has at least one
        // byte.
        if (TextUtils.isEmpty(val)) {
            return new byte[]{0};
        }

        byte[] buffer = val.getBytes("UTF-8");
        // One extra slot holds the 0 terminator, so "ab" becomes {0x61,0x62,0}.
        byte[] temp = new byte[buffer.length + 1];

        System.arraycopy(buffer, 0, temp, 0, buffer.length);
        temp[temp.length - 1] = 0;

        return temp;
    }

    /**
     * 转换字符型CharSet
     */
    public static byte[] convertCStringBytes(String val, String charSetName) throws UnsupportedEncodingException {
        //编码集为空返回默认字符
        if (TextUtils.isEmpty(charSetName)) return convertCStringBytes(val);
        if (TextUtils.isEmpty(val)) return new byte[]{0};

        // An unknown charset name throws UnsupportedEncodingException to the caller.
        byte[] buffer = val.getBytes(charSetName);

        byte[] temp = new byte[buffer.length + 1];

        System.arraycopy(buffer, 0, temp, 0, buffer.length);
        temp[temp.length - 1] = 0;

        return temp;
    }


    /**
     * 转换C二进制，响应的大小头部占了2个字节
     *
     * @param buffer 数据缓冲
     * @return 返回长度2个字节BigEndian大端字节序
     */
    public static byte[] convertCBinary(byte[] buffer) {
        // Null or empty input becomes a zero length header with no body, the same shape as any
        // empty block.
        if (buffer == null || buffer.length == 0) return new byte[]{0, 0};

        byte[] temp = new byte[buffer.length + 2];
        // The length must fit 16 bits; a 300-byte body gives the header {0x01,0x2C} followed by
        // the 300 bytes.
        temp[0] = (byte) ((buffer.length >> 8) & 0xff);
        temp[1] = (byte) (buffer.length & 0xff);

        System.arraycopy(buffer, 0, temp, 2, buffer.length);
        return temp;
    }

    /**
     * 转换C二进制，响应的大小头部占了2个字节
     *
     * @param buffer 数据缓冲
     * @param offset 偏移量
     * @param size   数据长度
     * @return 返回长度2个字节BigEndian大端字节序
     */
    public static byte[] convertCBinary(byte[] buffer, int offset, int size) {

        if (buffer == null) return new byte[]{0, 0};
        // A slice that runs past the end returns the empty block instead of throwing.
        if (buffer.length == 0 || buffer.length < (offset + size)) return new byte[]{0, 0};

        byte[] temp = new byte[size + 2];
        temp[0] = (byte) ((size >> 8) & 0xff);
        temp[1] = (byte) (size & 0xff);

        System.arraycopy(buffer, offset, temp, 2, size);
        return temp;
    }

    /**
     * 将int转为低字节在前，高字节在后的byte数组
     *
     * @param i 数值
     * @return byte
     */
    public static byte[] intToByte(int i) {
        byte[] bytes = new byte[4];
        // Little-endian: 0x12345678 gives {0x78,0x56,0x34,0x12}. For the top byte the byte cast
        // keeps only the low 8 bits after the shift, so the sign fill from the negative mask does
        // not matter.
        bytes[0] = (byte) (0xff & i);
        bytes[1] = (byte) ((0xff00 & i) >> 8);
        bytes[2] = (byte) ((0xff0000 & i) >> 16);
        bytes[3] = (byte) ((0xff000000 & i) >> 24);
        return bytes;
    }

    /**
     * short转换为byte
     *
     * @param num 数值
     * @return byte 大端排放
     */
    public static byte[] shortToByte(short num) {
        byte[] bytes = new byte[2];

        // Big-endian, the opposite order to intToByte: 0x1234 gives {0x12,0x34}.
        bytes[0] = (byte) ((0xff00 & num) >> 8);
        bytes[1] = (byte) (0xff & num);
        return bytes;
    }

    /**
     * 二进制数据查询帮助类
     */
    public static class Finder {

        /**
         * The buffer being read, held by reference, so changes to the caller's array show up in
         * later reads.
         */
        private byte[] source;
        /**
         * index is the cursor that every read advances; sourceOffset is where setSource and
         * resetIndex put it.
         */
        private int index, sourceOffset;

        /**
         * Must be called before any read; it records the start offset and moves the cursor there.
         */
        public Finder setSource(byte[] buffer, int offset) {
            source = buffer;
            sourceOffset = offset;

            return resetIndex();
        }

        public Finder resetIndex() {
            index = sourceOffset;
            return this;
        }

        /**
         * The position is absolute within source, not relative to sourceOffset.
         */
        public Finder setIndex(int val) {
            index = val;
            return this;
        }

        /**
         * 查找下一个对应值的下标
         *
         * @param val 值
         * @return 找到的下标未找到返回-1
         */
        public int findNextByte(byte val) {
            // Returns the match's position and leaves the cursor just past it, so repeated calls
            // walk successive matches; when the scan finds nothing, the cursor ends at
            // source.length.
            if (source == null || source.length == 0 || index >= source.length) return -1;

            for (; index < source.length; index++) {
                if (source[index] == val) {
                    return index++;
                }
            }

            return -1;
        }

        /**
         * 找到所有的值对应的下标,失败返回null
         *
         * @param val 找的值
         */
        public Integer[] findNextAllByte(byte val) {
            ArrayList<Integer> indexList = new ArrayList<Integer>();

            int val2 = -1;
            // Repeats findNextByte until it fails; for source {1,0,1} and val 1 starting at index
            // 0 this gives [0,2] and leaves the cursor at 3.
            while (index < source.length) {
                val2 = findNextByte(val);
                if (val2 > -1) {
                    indexList.add(val2);
                } else {
                    break;
                }
            }
            // No match returns null, not an empty array.
            if (indexList.size() == 0) return null;

            Integer[] indexs = new Integer[indexList.size()];
            indexList.toArray(indexs);
            indexList.clear();

            return indexs;
        }

        /**
         * 获取下一个字节作为C语言字符串
         *
         * @param encoding 字符编码
         */
        public String nextCString(String encoding) {
            // Reads from the cursor up to the next 0 byte; the cursor ends past the terminator, or
            // at the end of source when there is none, in which case "" is returned.
            int start = index;
            int end = findNextByte((byte) 0);
            if (end < 0) return "";
            int len = end - start;
            if (len == 0) return "";

            byte[] buffer = new byte[len];

            System.arraycopy(source, start, buffer, 0, len);
            try {
                // A one-byte string whose byte is below 33, meaning a control character, a space,
                // or any byte from 0x80 up because Java bytes are signed, is returned as "".
                if (len == 1 && buffer[0] < 33) {
                    return "";
                }
                return new String(buffer, encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * 跳过下一个C String
         *
         * @return 获取下一个C String占用的长度
         */
        public int skipNextCString() {
            int start = index;
            int end = findNextByte((byte) 0);
            if (end < 0) return 0;
            // The length excludes the terminator, and the cursor has already moved past it.
            return end - start;
        }

        /**
         * 获取下个字节
         *
         * @throws IndexOutOfBoundsException 下标超出
         */
        public byte nextByte() throws IndexOutOfBoundsException {
            if (source == null || source.length == 0 || index >= source.length)
                throw new IndexOutOfBoundsException();

            return source[index++];
        }


        /**
         * 获取下个两个字节,大端排序
         *
         * @return int
         * @throws IndexOutOfBoundsException 下标超出
         */
        public int nextShort() throws IndexOutOfBoundsException {
            if (source == null || source.length == 0 || (index + 2) > source.length)
                throw new IndexOutOfBoundsException();

            // Both bytes are masked, so the result is unsigned, 0 to 65535: {0xFF,0xFE} gives
            // 65534, where byteToShort would give -2.
            int sh = ((source[index] & 0xff) << 8) | (source[index + 1] & 0xff);
            index = index + 2;
            return sh;
        }

        /**
         * 获取下个四个字节,大端排序,无符号
         *
         * @return long
         * @throws IndexOutOfBoundsException 下标超出
         */
        public long nextInt() throws IndexOutOfBoundsException {
            if (source == null || source.length == 0 || (index + 4) > source.length)
                throw new IndexOutOfBoundsException();

            // The int built inside may be negative; the 0xffffffffL mask turns it into the
            // unsigned value, so four 0xFF bytes give 4294967295.
            long sh = (((source[index] & 0xff) << 24) | ((source[index + 1] & 0xff) << 16) | ((source[index + 2] & 0xff) << 8) | (source[index + 3] & 0xff)) & 0xffffffffL;
            index = index + 4;
            return sh;
        }

        /**
         * 获取下个八个字节,大端排序
         *
         * @return long
         * @throws IndexOutOfBoundsException 下标超出
         */
        public long nextLong() throws IndexOutOfBoundsException {
            if (source == null || source.length == 0 || (index + 8) > source.length)
                throw new IndexOutOfBoundsException();

            // Each byte is masked before it is widened, so only the top byte decides the sign.
            long intValue = (((long) (source[index] & 0xFF)) << 56) |
                    (((long) (source[index + 1] & 0xFF)) << 48) |
                    (((long) (source[index + 2] & 0xFF)) << 40) |
                    (((long) (source[index + 3] & 0xFF)) << 32) |
                    (((long) (source[index + 4] & 0xFF)) << 24) |
                    (((long) (source[index + 5] & 0xFF)) << 16) |
                    (((long) (source[index + 6] & 0xFF)) << 8) |
                    (long) (source[index + 7] & 0xFF);

            index = index + 8;
            return intValue;
        }

        /**
         * 获取下一个小块的数据
         *
         * @return byte[]
         * @throws IndexOutOfBoundsException 下标超出
         */
        public byte[] nextArray() throws IndexOutOfBoundsException {
            // A block is a 2-byte big-endian length followed by that many bytes; if fewer remain,
            // arraycopy throws after the cursor has already moved past the length.
            int len = nextShort();
            byte[] buffer = new byte[len];

            if (len > 0) {
                System.arraycopy(source, index, buffer, 0, len);
                index += len;
            }

            return buffer;
        }

        /**
         * 跳过小块数据
         *
         * @return 返回跳过数据块长度。长度=返回长度+2(两个头字节)
         * @throws IndexOutOfBoundsException 下标超出
         */
        public int skipNextArray() throws IndexOutOfBoundsException {
            // Only the length header is bounds-checked; the body is skipped by arithmetic, so a
            // later read throws if the cursor lands past the end.
            int len = nextShort();

            if (len > 0) {
                index += len;
            }

            return len;
        }
    }
}
