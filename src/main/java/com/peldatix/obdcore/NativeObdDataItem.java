/*
 * Groups four optional parts: two NativeObdVariant values, a NativeObdExpItem and a
 * NativeObdDtcItem. Each starts null, and setters keep the passed reference, so later changes to
 * that object show through here.
 */
package com.peldatix.obdcore;

public final class NativeObdDataItem {
	private NativeObdVariant mBinaryData = null;

	public NativeObdVariant getBinaryData() {
		return mBinaryData;
	}

	public void setBinaryData(final NativeObdVariant binaryData) {
		this.mBinaryData = binaryData;
	}

	private NativeObdVariant mStrText = null;

	public NativeObdVariant getStrText() {
		return mStrText;
	}

	public void setStrText(final NativeObdVariant strText) {
		this.mStrText = strText;
	}

	private NativeObdExpItem mExpItem = null;

	public NativeObdExpItem getExpItem() {
		return mExpItem;
	}

	public void setExpItem(final NativeObdExpItem expItem) {
		this.mExpItem = expItem;
	}

	private NativeObdDtcItem mDtcItem = null;

	public NativeObdDtcItem getDtcItem() {
		return mDtcItem;
	}

	public void setDtcItem(final NativeObdDtcItem dtcItem) {
		this.mDtcItem = dtcItem;
	}
}
