/*
 * Holds an int result code, 0 until set, and three NativeObdVariant references, mVarTestVal,
 * mVarMinVal and mVarMaxVal, each null until set. Nothing here compares the test value with the
 * bounds or derives the code from them.
 */
package com.peldatix.obdcore;

public final class NativeObdTestResult {
	private int mTestResult = 0;

	private NativeObdVariant mVarTestVal = null;

	private NativeObdVariant mVarMinVal = null;

	private NativeObdVariant mVarMaxVal = null;

	public NativeObdVariant getVarTestVal() {
		return mVarTestVal;
	}


	public void setVarTestVal(final NativeObdVariant varTestVal) {
		this.mVarTestVal = varTestVal;
	}

	public NativeObdVariant getVarMinVal() {
		return mVarMinVal;
	}

	public void setVarMinVal(final NativeObdVariant varMinVal) {
		this.mVarMinVal = varMinVal;
	}

	public NativeObdVariant getVarMaxVal() {
		return mVarMaxVal;
	}

	public void setVarMaxVal(final NativeObdVariant varMaxVal) {
		this.mVarMaxVal = varMaxVal;
	}

	public int getTestResult() {
		return mTestResult;
	}

	public void setTestResult(int testResult) {
		this.mTestResult = testResult;
	}
}
