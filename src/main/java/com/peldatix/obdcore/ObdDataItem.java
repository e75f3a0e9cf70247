/*
 * Carries one response or DTC entry as up to four optional parts: raw bytes, a text string, an
 * ObdExpItem and an ObdDtcItem. toConvert(NativeObdDataItem) copies in each part that is present
 * and hands the two nested items to their own toConvert. toConvert() rebuilds a NativeObdDataItem,
 * wrapping the bytes and the text in new NativeObdVariant objects. getPid and getSno each read a
 * big-endian 16-bit number from the first four raw bytes.
 */
package com.peldatix.obdcore;

/**
 * 数据项(保存响应数据或DTC数据)
 */

public class ObdDataItem {

    private byte[]         mBinaryData;    /** 二进制数据 **/
    private String  mStrText;       /** 字符数据 **/
    private ObdExpItem mExpItem;       /** 展开式信息 **/
    private ObdDtcItem  mDtcItem;       /** DTC信息 **/

    /**
     * Only parts that are present are copied; absent parts keep whatever this object already held.
     * A zero-length byte array counts as absent.
     */
    public void toConvert(NativeObdDataItem item){

        if(item == null)
            return;
        /** 二进制数据 **/
        if (item.getBinaryData() != null){
            byte[] binaryData = item.getBinaryData().getByteArray();
            if(binaryData != null && binaryData.length > 0){
                this.mBinaryData = new byte[binaryData.length];
                System.arraycopy(binaryData, 0, this.mBinaryData, 0, binaryData.length);
            }
        }
        /** 字符数据 **/
        if (item.getStrText() != null){
            this.mStrText=item.getStrText().getString();
        }
        /** 展开式信息 **/
        NativeObdExpItem expItem = item.getExpItem();
        if (expItem != null){
            this.mExpItem = new ObdExpItem();
            this.mExpItem.toConvert(expItem);
        }
        /** DTC信息 **/
        NativeObdDtcItem dtcItem = item.getDtcItem();
        if (dtcItem != null){
            this.mDtcItem = new ObdDtcItem();
            this.mDtcItem.toConvert(dtcItem);
        }
    }

    public NativeObdDataItem toConvert(){
        NativeObdDataItem item = new NativeObdDataItem();
        /** 二进制数据 **/
        NativeObdVariant binaryData = null;
        if(this.mBinaryData != null && this.mBinaryData.length > 0){
            byte[] data = new byte[this.mBinaryData.length];
            System.arraycopy(this.mBinaryData, 0, data, 0, this.mBinaryData.length);
            binaryData = new NativeObdVariant();
            binaryData.setVariantType((byte) 5);
            binaryData.setByteArray(data);
        }
        /** 字符数据 **/
        NativeObdVariant strText = null;
        if (this.mStrText != null){
            strText = new NativeObdVariant();
            strText.setVariantType((byte) 4);
            strText.setString(this.mStrText);
        }
        /** 展开式信息 **/
        NativeObdExpItem expItem = null;
        if(this.mExpItem != null){
            expItem = this.mExpItem.toConvert();
        }
        /** DTC信息 **/
        NativeObdDtcItem  dtcItem = null;
        if(this.mDtcItem != null){
            dtcItem=this.mDtcItem.toConvert();
        }

        item.setBinaryData(binaryData);   /** 二进制数据 **/
        item.setStrText(strText);         /** 字符数据 **/
        item.setDtcItem(dtcItem);          /** DTC信息 **/
        item.setExpItem(expItem);          /** 展开式信息 **/

        return item;
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up in this item and in
     * what getPid and getSno read.
     */
    public byte[] getBinaryData() {
        return mBinaryData;
    }

    public void setBinaryData(byte[] binaryData) {
        mBinaryData = binaryData;
    }

    /**
     * getPid and getSno both need at least four bytes and return 0 otherwise, so a 0 can also mean
     * too little data. Bytes 0x12 0x34 give 0x1234 = 4660. A high first byte, as in 0x80 0x01,
     * gives the negative short -32767.
     */
    public short getPid(){
        if(mBinaryData != null && mBinaryData.length >= 4){
            return (short)((((short)mBinaryData[0] << 8) | (mBinaryData[1] & 0xFF)));
        }

        return 0;
    }

    /**
     * Follows the same rule as getPid, applied to bytes 2 and 3.
     */
    public short getSno(){
        if(mBinaryData != null && mBinaryData.length >= 4){
            return (short)((((short)mBinaryData[2] << 8) | (mBinaryData[3] & 0xFF)));
        }

        return 0;
    }

    public String getStrText() {
        return mStrText;
    }

    public void setStrText(String strText) {
        mStrText = strText;
    }

    public ObdExpItem getExpItem() {
        return mExpItem;
    }

    public void setExpItem(ObdExpItem expItem) {
        mExpItem = expItem;
    }

    public ObdDtcItem getDtcItem() {
        return mDtcItem;
    }

    public void setDtcItem(ObdDtcItem dtcItem) {
        mDtcItem = dtcItem;
    }

}
