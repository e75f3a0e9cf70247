/*
 * Holds two NativeObdVariant references, mStrCode and mStrHelp, each null until set and returned
 * unchanged by the getters.
 */
package com.peldatix.obdcore;

public final class NativeObdDtcItem {
	private NativeObdVariant mStrCode = null;

	public NativeObdVariant getStrCode() {
		return mStrCode;
	}

	public void setStrCode(final NativeObdVariant strCode) {
		this.mStrCode = strCode;
	}

	private NativeObdVariant mStrHelp = null;

	public NativeObdVariant getStrHelp() {
		return mStrHelp;
	}

	public void setStrHelp(final NativeObdVariant strHelp) {
		this.mStrHelp = strHelp;
	}
}
