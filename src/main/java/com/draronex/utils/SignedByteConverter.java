/*
 * Converts signed Java bytes into unsigned values and hex text. Each method masks with 0xFF so
 * negative bytes are read as 128 to 255.
 */
package com.draronex.utils;

public class SignedByteConverter {

    /**
     * Masking before conversion turns (byte)-1 into 255 and so "ff"; there is no zero padding, so
     * 0x0A gives "a".
     */
    public static String byteToHex(byte data) {

        int sin = (int) data;
        int uns = sin & 0xFF;
        return Integer.toHexString(uns);
    }

    /**
     * Reads four bytes big-endian starting at pos, so buf needs at least pos + 4 bytes. The final
     * long mask keeps the result unsigned; for example, FF FF FF FF gives 4294967295, not -1.
     */
    public static long unsigned4BytesToInt (byte[] buf, int pos)
    {
        int firstByte = (0x000000FF & ((int) buf[pos]));
        int secondByte = (0x000000FF & ((int) buf[pos + 1]));
        int thirdByte = (0x000000FF & ((int) buf[pos + 2]));
        int fourthByte = (0x000000FF & ((int) buf[pos + 3]));
        return ((long) (firstByte << 24 | secondByte << 16 | thirdByte << 8 | fourthByte))
                & 0xFFFFFFFFL;
    }




    /**
     * Builds an unsigned big-endian 16-bit value from val[0] and val[1]. For example, 0x12 0x34
     * gives 4660. The 0xff00 mask removes sign extension, so a high byte of (byte)0x80 gives 32768
     * instead of a negative number.
     */
    public static  Integer byteToShort(byte[] val){
        int temp =0;
        temp =val[0] << 8;
        temp &=0xff00;
        temp |=val[1] & 0xff;
        return temp;
    }

    //获取一个有符号字节（byte）的无符号值int
    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xff;
    }

}
