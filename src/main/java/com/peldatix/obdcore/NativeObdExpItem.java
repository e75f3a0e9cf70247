/*
 * Holder for the parts of one item: mStrAbbr, mStrUnit, mStrFmt and mStrExp as NativeObdVariant
 * values, a NativeObdDataByte, and three more variants for scaling, division and offset. All start
 * null and setters only store references, so any part may be absent when read.
 */
package com.peldatix.obdcore;

public final class NativeObdExpItem {
	private NativeObdVariant mStrAbbr = null;
	private NativeObdVariant mStrUnit = null;
	private NativeObdVariant mStrFmt = null;
	private NativeObdVariant mStrExp = null;
	private NativeObdDataByte mDataBytes = null;
	private NativeObdVariant mVariantScaling = null;
	private NativeObdVariant mVariantDivision=null;
	private NativeObdVariant mVariantOffset=null;

	public NativeObdVariant getStrAbbr() {
		return mStrAbbr;
	}

	public void setStrAbbr(final NativeObdVariant strAbbr) {
		this.mStrAbbr = strAbbr;
	}

	public NativeObdVariant getStrUnit() {
		return mStrUnit;
	}

	public void setStrUnit(final NativeObdVariant strUnit) {
		this.mStrUnit = strUnit;
	}

	public NativeObdVariant getStrFmt() {
		return mStrFmt;
	}

	public void setStrFmt(final NativeObdVariant strFmt) {
		this.mStrFmt = strFmt;
	}

	public NativeObdDataByte getDataBytes() {
		return mDataBytes;
	}

	public void setDataBytes(final NativeObdDataByte dataBytes) {
		this.mDataBytes = dataBytes;
	}

	public NativeObdVariant getStrExp() {
		return mStrExp;
	}

	public void setStrExp(final NativeObdVariant strExp) {
		this.mStrExp = strExp;
	}

	public NativeObdVariant getVariantScaling() {
		return mVariantScaling;
	}

	public void setVariantScaling(final NativeObdVariant variantScaling) {
		this.mVariantScaling = variantScaling;
	}

	public NativeObdVariant getVariantDivision() {
		return mVariantDivision;
	}

	public void setVariantDivision(NativeObdVariant mVarDivision) {
		this.mVariantDivision = mVarDivision;
	}

	public NativeObdVariant getVariantOffset() {
		return mVariantOffset;
	}

	public void setVariantOffset(NativeObdVariant mVariantOffset) {
		// The parameter shadows the field, so the this. prefix is what sends the value to the
		// field; without it the assignment would change only the parameter.
		this.mVariantOffset = mVariantOffset;
	}
}
