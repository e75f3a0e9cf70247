/*
 * Holds a test value, a minimum and a maximum as NativeObdVariant clones, plus a boolean result,
 * and converts them to and from NativeObdTestResult.
 */
package com.peldatix.obdcore;

/**
 * 测试结果
 */
public class ObdTestResult {
	
	private NativeObdVariant  mVarTestVal;      //  测试值
	private NativeObdVariant  mVarMinVal;       //  最小值
	private NativeObdVariant  mVarMaxVal;       //  最大值
	/**
	 * Kept as a boolean here but as an int on the native side. Any non-zero int reads as true and
	 * true is written back as 1, so a 5 comes back as 1.
	 */
	private boolean mTestResult;      //  结果
    /**
     * The three variants are kept when the source has none, but the result flag is always
     * overwritten.
     */
    public void toConvert(NativeObdTestResult item){

        if (item == null)
            return;
        /** 测试值 **/
        if (item.getVarTestVal() != null) {
            this.mVarTestVal = item.getVarTestVal().clone();
        }
        /** 最小值 **/
        if(item.getVarMinVal() != null) {
            this.mVarMinVal=item.getVarMinVal().clone();
        }
        /** 最大值 **/
        if (item.getVarMaxVal() != null) {
            this.mVarMaxVal=item.getVarMaxVal().clone();
        }
        this.mTestResult=(item.getTestResult() != 0);
    }
	
	public NativeObdTestResult  toConvert(){
		NativeObdVariant testVal=null;
		if(this.mVarTestVal != null){
			testVal=this.mVarTestVal.clone();
		}
		NativeObdVariant minVal=null;
		if(this.mVarMinVal != null){
			minVal=this.mVarMinVal.clone();
		}
		NativeObdVariant maxVal=null;
		if(this.mVarMaxVal != null){
			maxVal=this.mVarMaxVal.clone();
		}

		NativeObdTestResult item=new NativeObdTestResult();
		item.setVarTestVal(testVal);
		item.setVarMinVal(minVal);
		item.setVarMaxVal(maxVal);
		item.setTestResult(this.mTestResult?1:0);
		return item;
	}
}
