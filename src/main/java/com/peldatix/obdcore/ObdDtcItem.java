/*
 * Holds a DTC code string and a help string and converts them to and from NativeObdDtcItem, where
 * each string travels inside a NativeObdVariant.
 */
package com.peldatix.obdcore;

/**
 * DTC项
 */

public final class ObdDtcItem {
    private String mStrCode; /** 编码 **/
    private String mStrHelp; /** 帮助 **/

    /**
     * A null item, or a null code or help variant, leaves the matching field unchanged rather than
     * clearing it.
     */
    public void toConvert(NativeObdDtcItem item){

        if (item == null)
            return;
        /** 编码 **/
        if (item.getStrCode() != null){
            this.mStrCode=item.getStrCode().getString();
        }
        /** 帮助 **/
        if (item.getStrHelp() != null){
            this.mStrHelp=item.getStrHelp().getString();
        }
    }

    /**
     * Each non-null string is wrapped in a new variant with type code 4. A null string leaves that
     * slot null in the result.
     */
    public NativeObdDtcItem  toConvert(){
        NativeObdVariant strCode = null;
        if (this.mStrCode != null){
            strCode = new NativeObdVariant();
            strCode.setVariantType((byte) 4);
            strCode.setString(this.mStrCode);
        }
        NativeObdVariant strHelp = null;
        if (this.mStrHelp != null){
            strHelp = new NativeObdVariant();
            strHelp.setVariantType((byte) 4);
            strHelp.setString(this.mStrHelp);
        }
        /** item **/
        NativeObdDtcItem  item = new NativeObdDtcItem();
        item.setStrCode(strCode);
        item.setStrHelp(strHelp);
        return item;
    }

    public String getStrCode() {
        return mStrCode;
    }

    public void setStrCode(String strCode) {
        mStrCode = strCode;
    }

    public String getStrHelp() {
        return mStrHelp;
    }

    public void setStrHelp(String strHelp) {
        mStrHelp = strHelp;
    }
}
