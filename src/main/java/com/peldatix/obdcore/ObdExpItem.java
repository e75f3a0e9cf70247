/*
 * Describes one expandable data item: abbreviation, unit, format and expression strings, an
 * ObdDataByte for its data bytes, and three NativeObdVariant values for scaling, division and
 * offset. toConvert(NativeObdExpItem) reads the strings out of the native variants, converts the
 * byte description through ObdDataByte and clones the three variants. toConvert() does the
 * reverse. The shown code only holds and converts these values and does not evaluate the
 * expression.
 */
package com.peldatix.obdcore;

/**
 * 在线数据项（解析项）
 */

public final class ObdExpItem {

    private  String  mStrAbbr;         /** 缩略语 **/
    private  String  mStrUnit;         /** 单位 **/
    private  String  mStrFmt;          /** 格式 **/
    /**
     * Converted through ObdDataByte, so its payload is a fresh array and not shared with the
     * native side.
     */
    private  ObdDataByte mDataBytes;        /** 数据字节 **/
    private  String  mStrExp;          /** 展开式 **/
    /**
     * The three variants are stored as clones of the native ones and are cloned again on the way
     * out.
     */
    private  NativeObdVariant   mVariantScaling;    /** 比例 **/
    private  NativeObdVariant   mVariantDivision;   /** 分度 **/
    private  NativeObdVariant   mVariantOffset;     /** 偏移 **/

    /**
     * Each part is copied only when the native side has it; missing parts keep the values this
     * object already held.
     */
    public void toConvert(NativeObdExpItem item){
        if(item == null)
            return;

        /** 缩略语 **/
        if (item.getStrAbbr() != null){
            this.mStrAbbr=item.getStrAbbr().getString();
        }
        /** 单位 **/
        if(item.getStrUnit() != null){
           this.mStrUnit=item.getStrUnit().getString();
        }
        /** 格式 **/
        if(item.getStrFmt() != null){
            this.mStrFmt=item.getStrFmt().getString();
        }
        /** 数据字节  **/
        if(item.getDataBytes() != null){
            this.mDataBytes=new ObdDataByte();
            this.mDataBytes.toConvert(item.getDataBytes());
        }
        /** 展开式 **/
        if(item.getStrExp() != null){
            this.mStrExp=item.getStrExp().getString();
        }
        /** 比例 **/
        if(item.getVariantScaling() != null) {
            this.mVariantScaling=item.getVariantScaling().clone();
        }
        /** 分度 **/
        if(item.getVariantDivision()!= null){
            this.mVariantDivision=item.getVariantDivision().clone();
        }
        /** 偏移 **/
        if(item.getVariantOffset() != null){
            this.mVariantOffset=item.getVariantOffset().clone();
        }
	}
	
	/**
	 * Builds the native variants and clones and sets them on a new NativeObdExpItem; null parts
	 * stay null.
	 */
	public NativeObdExpItem toConvert(){
		NativeObdVariant abbr= null;
		if(this.mStrAbbr != null){
			abbr=new NativeObdVariant();
			abbr.setVariantType((byte) 4);
			abbr.setString(this.mStrAbbr);
		}
		NativeObdVariant unit= null;
		if(this.mStrUnit != null){
			unit=new NativeObdVariant();
			unit.setVariantType((byte) 4);
			unit.setString(this.mStrUnit);
		}
		NativeObdVariant fmt= null;
		if(this.mStrFmt != null){
			fmt=new NativeObdVariant();
			fmt.setVariantType((byte) 4);
			fmt.setString(this.mStrFmt);
		}
		NativeObdVariant exp= null;
		if(this.mStrExp != null){
			exp=new NativeObdVariant();
			exp.setVariantType((byte) 4);
			exp.setString(this.mStrExp);
		}
		// Delegates to ObdDataByte.toConvert, which builds a new native object holding its own
		// copy of the bytes.
		NativeObdDataByte  dataBytes= null;
		if(this.mDataBytes != null){
			dataBytes=this.mDataBytes.toConvert();
		}
		NativeObdVariant scaling= null;
		if(this.mVariantScaling != null){
			scaling=this.mVariantScaling.clone();
		}
		NativeObdVariant division= null;
		if(this.mVariantDivision != null){
			division=this.mVariantDivision.clone();
		}
		NativeObdVariant offset= null;
		if(this.mVariantOffset != null){
			offset=this.mVariantOffset.clone();
		}
		
		// Absent parts are still passed in as null, so the setters are called for all eight slots
		// of the new native item.
		NativeObdExpItem item=new NativeObdExpItem();
		item.setStrAbbr(abbr);
		item.setStrUnit(unit);
		item.setStrFmt(fmt);
		item.setStrExp(exp);
		item.setDataBytes(dataBytes);
		item.setVariantScaling(scaling);
		item.setVariantDivision(division);
		item.setVariantOffset(offset);
		
		return  item;
	}
	
}
