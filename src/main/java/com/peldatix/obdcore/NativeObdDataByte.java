/*
 * Plain holder for a NativeObdVariant of binary data plus a start, a count and two single bytes.
 * Nothing here checks start or count against the data, and all setters store values as given.
 */
package com.peldatix.obdcore;

public final class NativeObdDataByte {
	private NativeObdVariant mBinaryData = null;

	private int mStart = 0;
	private int mCount = 0;
	/**
	 * No initializer: both bytes are 0 until set.
	 */
	private byte mKeyByte;
	private byte mDefByte;

	public NativeObdVariant getBinaryData() {
		return mBinaryData;
	}

	public void setBinaryData(final NativeObdVariant binaryData) {
		this.mBinaryData = binaryData;
	}

	public int getStart() {
		return mStart;
	}

	public void setStart(final int start) {
		this.mStart = start;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(final int count) {
		this.mCount = count;
	}

	public byte getKeyByte() {
		return mKeyByte;
	}

	public void setKeyByte(final byte keyByte) {
		this.mKeyByte = keyByte;
	}

	public byte getDefByte() {
		return mDefByte;
	}

	public void setDefByte(final byte defByte) {
		this.mDefByte = defByte;
	}
}
