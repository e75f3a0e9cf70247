/*
 * Mirrors NativeObdDataByte as a start, a count, a key byte, a default byte and an optional binary
 * payload. toConvert(NativeObdDataByte) copies these in from a native object, and toConvert()
 * builds a new native one from them. The payload is copied with System.arraycopy in both
 * directions, so conversion never leaves the Java and native sides sharing one array.
 */
package com.peldatix.obdcore;

/**
 * 解析字节
 */
public final class ObdDataByte {

    private byte[] mBinaryData; /** 二进制数据 **/
    private int  mStart = 0; /** 起始 **/
    private int  mCount = 0; /** 个数 **/
    private byte 	mKeyByte;     /** 键字节 **/
    private byte 	mDefByte;     /** 默认字节 **/

    /**
     * The four scalar fields are always overwritten. The payload is replaced only when the native
     * one holds at least one byte, so a null or zero-length payload leaves any earlier array in
     * place.
     */
    public void toConvert(NativeObdDataByte item){

        if(item == null)
            return;
        /** 字节信息 **/
        this.mStart=item.getStart();
        this.mCount=item.getCount();
        this.mKeyByte=item.getKeyByte();
        this.mDefByte=item.getDefByte();
        /** 二进制数据 **/
        if (item.getBinaryData()!= null){
            byte[] binaryData = item.getBinaryData().getByteArray();
            if(binaryData != null && binaryData.length > 0){
                this.mBinaryData = new byte[binaryData.length];
                System.arraycopy(binaryData, 0, this.mBinaryData, 0, binaryData.length);
            }
        }
    }

    public NativeObdDataByte toConvert() {
        NativeObdDataByte  item = new NativeObdDataByte();
        /** 字节信息 **/
        item.setStart(this.mStart);
        item.setCount(this.mCount);
        item.setKeyByte(this.mKeyByte);
        item.setDefByte(this.mDefByte);

        /** 二进制数据 **/
        if (this.mBinaryData != null && this.mBinaryData.length > 0) {
            byte[] binaryData = new byte[this.mBinaryData.length];
            System.arraycopy(this.mBinaryData, 0, binaryData, 0, this.mBinaryData.length);
            NativeObdVariant   variant = new NativeObdVariant();
            variant.setVariantType((byte) 5);
            variant.setByteArray(binaryData);
            item.setBinaryData(variant);
        }

        return item;
    }

    public byte[] getBinaryData() {
        return mBinaryData;
    }

    public void setBinaryData(byte[] binaryData) {
        mBinaryData = binaryData;
    }

    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public byte getKeyByte() {
        return mKeyByte;
    }

    public void setKeyByte(byte keyByte) {
        mKeyByte = keyByte;
    }

    public byte getDefByte() {
        return mDefByte;
    }

    public void setDefByte(byte defByte) {
        mDefByte = defByte;
    }
}
