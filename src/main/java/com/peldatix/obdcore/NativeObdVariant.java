/*
 * Tagged value: mVariantType picks which payload field is meaningful, per the VT_ constants.
 * Setters change the tag and payloads independently, so callers keep them consistent. clone copies
 * the tag and only the payload it selects, with new arrays for array types.
 */
package com.peldatix.obdcore;

public final class NativeObdVariant {
	public static final byte VT_NULL = 0;
	public static final byte VT_DWORD = 1;
	public static final byte VT_INT = 2;
	public static final byte VT_DOUBLE = 3;
	public static final byte VT_STRING = 4;
	public static final byte VT_BINARY = 5;
	public static final byte VT_WORDS = 6;
	public static final byte VT_DWORDS = 7;

	/**
	 * VT_NULL until set; setVariantType accepts any byte, including values outside the constants.
	 */
	private byte mVariantType = VT_NULL;

	public byte getVariantType() {
		return mVariantType;
	}

	public void setVariantType(byte variantType) {
		this.mVariantType = variantType;
	}

	/**
	 * Payload per type, as clone maps them: VT_INT and VT_DWORD use mIntValue, VT_DOUBLE
	 * mDoubleValue, VT_STRING mString, VT_BINARY mByteArray, VT_WORDS mShortArray, VT_DWORDS
	 * mIntArray.
	 */
	private int mIntValue = 0;
	private double mDoubleValue = 0;
	private byte[] mByteArray = null;
	private String mString = null;
	private short[] mShortArray = null;
	private int[] mIntArray = null;

	public int getIntValue() {
		return mIntValue;
	}

	public void setIntValue(int intValue) {
		this.mIntValue = intValue;
	}

	public double getDoubleValue() {
		return mDoubleValue;
	}

	public void setDoubleValue(double doubleValue) {
		this.mDoubleValue = doubleValue;
	}

	public byte[] getByteArray() {
		return mByteArray;
	}

	public void setByteArray(byte[] byteArray) {
		this.mByteArray = byteArray;
	}

	public String getString() {
		return mString;
	}

	public void setString(String string) {
		this.mString = string;
	}

	public short[] getShortArray() {
		return mShortArray;
	}

	public void setShortArray(short[] shortArray) {
		this.mShortArray = shortArray;
	}

	public int[] getIntArray() {
		return mIntArray;
	}

	public void setIntArray(int[] intArray) {
		this.mIntArray = intArray;
	}

	/**
	 * Deep copy of the value that matches the variant type
	 */
	@Override
	public NativeObdVariant clone() {
		NativeObdVariant var = new NativeObdVariant();

		var.setVariantType(this.getVariantType());
		// Example: VT_WORDS with mShortArray {1, 2} and mIntValue 7 clones to VT_WORDS with a new
		// {1, 2} and mIntValue 0, since other payloads are not copied.
		switch (var.getVariantType()) {
			// VT_NULL and unknown types copy only the tag.
			default:
				break;
			case VT_INT:
			case VT_DWORD:
				var.setIntValue(this.getIntValue());
				break;
			case VT_DOUBLE:
				var.setDoubleValue(this.getDoubleValue());
				break;
			case VT_STRING:
				var.setString(this.getString());
				break;
			case VT_BINARY:
				// A null or empty source leaves the clone's array null, so an empty array comes
				// back as null.
				if (this.getByteArray() != null && this.getByteArray().length > 0) {
					byte[] tmp = new byte[this.getByteArray().length];
					System.arraycopy(this.getByteArray(), 0, tmp, 0, this.getByteArray().length);
					var.setByteArray(tmp);
				}
				break;
			case VT_WORDS:
				if (this.getShortArray() != null && this.getShortArray().length > 0) {
					short[] tmp = new short[this.getShortArray().length];
					System.arraycopy(this.getShortArray(), 0, tmp, 0, this.getShortArray().length);
					var.setShortArray(tmp);
				}
				break;
			case VT_DWORDS:
				if (null != this.getIntArray() && this.getIntArray().length > 0) {
					int[] tmp = new int[this.getIntArray().length];
					System.arraycopy(this.getIntArray(), 0, tmp, 0, this.getIntArray().length);
					var.setIntArray(tmp);
				}
				break;
		}

		return var;
	}
}
