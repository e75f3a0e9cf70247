/*
 * Holds one calculated OBD value as three optional parts (a data item, a test result and a variant
 * value) and converts it to and from NativeObdCalcValue. toConvert(NativeObdCalcValue) fills this
 * object from a native one, passing the data item and test result to the toConvert methods of
 * ObdDataItem and ObdTestResult and cloning the variant. toConvert() builds a fresh native object
 * the same way in reverse. Each part is handled on its own, so a part that is null on either side
 * simply stays absent.
 */
package com.peldatix.obdcore;

public class ObdCalcValue {

    private NativeObdVariant  mVarValue;    /** 值 **/
    private ObdDataItem mDataItem;   /** 信息 **/
    private ObdTestResult mTestResult; /** 结果 **/

    /**
     * Parts that are null in the source are skipped, not cleared, so a reused instance keeps its
     * earlier values for them. A null item leaves every field untouched.
     */
    public void toConvert(NativeObdCalcValue item){

        if (item == null)
            return;
        /** 结果 **/
        if (item.getDataItem() != null){
            ObdDataItem  dataItem = new ObdDataItem();
            dataItem.toConvert(item.getDataItem());
            this.mDataItem = dataItem;
        }
        /** 有效性 **/
        if(item.getTestResult() != null){
            ObdTestResult latestResult = new ObdTestResult();
            latestResult.toConvert(item.getTestResult());
            this.mTestResult = latestResult;
        }
        /** 值 **/
        if(item.getVarValue() != null) {
            this.mVarValue=item.getVarValue().clone();
        }
    }

    public NativeObdCalcValue toConvert(){

        NativeObdCalcValue item = new NativeObdCalcValue();
        NativeObdDataItem dataItem = null;
        if(this.mDataItem != null){
            dataItem = this.mDataItem.toConvert();
        }
        NativeObdTestResult latestResult = null;
        if(this.mTestResult != null){
            latestResult = this.mTestResult.toConvert();
        }
        NativeObdVariant varValue = null;
        if(this.mVarValue != null) {
            varValue= this.mVarValue.clone();
        }
        /** 结果 **/
        item.setDataItem(dataItem);
        /** 有效性 **/
        item.setTestResult(latestResult);
        /** 值 **/
        item.setVarValue(varValue);

        return item;
    }

    public NativeObdVariant getVarValue() {
        return mVarValue;
    }

    public void setVarValue(NativeObdVariant varValue) {
        mVarValue = varValue;
    }

    public ObdDataItem getDataItem() {
        return mDataItem;
    }

    public void setDataItem(ObdDataItem dataItem) {
        mDataItem = dataItem;
    }

    public ObdTestResult getTestResult() {
        return mTestResult;
    }

    public void setTestResult(ObdTestResult testResult) {
        mTestResult = testResult;
    }
}
