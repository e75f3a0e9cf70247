/*
 * Holds three references, a NativeObdVariant, a NativeObdDataItem and a NativeObdTestResult, each
 * null until set. The accessors store and return them as given, with no checks or copies.
 */
package com.peldatix.obdcore;

public final class NativeObdCalcValue {
	private NativeObdVariant mVarValue = null;

	public NativeObdVariant getVarValue() {
		return mVarValue;
	}

	public void setVarValue(NativeObdVariant mObdVariant) {
		this.mVarValue = mObdVariant;
	}

	private NativeObdDataItem mDataItem = null;

	public NativeObdDataItem getDataItem() {
		return mDataItem;
	}

	public void setDataItem(NativeObdDataItem mObdDataItem) {
		this.mDataItem = mObdDataItem;
	}

	private NativeObdTestResult mTestResult = null;

	public NativeObdTestResult getTestResult() {
		return mTestResult;
	}

	public void setTestResult(NativeObdTestResult mObdTestResult) {
		this.mTestResult = mObdTestResult;
	}
}
