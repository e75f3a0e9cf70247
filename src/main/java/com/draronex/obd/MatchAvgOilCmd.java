/*
 * Chooses an AvgOilCMD case from the data-stream ids held in MainApplication.keyStreams, which
 * QueryFlowListItem fills with lowercased item indexes. If that list is null or lacks the needed
 * ids, the result is Zero, so the stream list has to be queried before this is called.
 */
package com.draronex.obd;

import com.draronex.ad10.MainApplication;

public class MatchAvgOilCmd {
	private static final String TAG = "MatchAvgOilCmd";

	/**
	 * Checks run in a fixed order and the first match wins. Every case other than Zero needs both
	 * the 0x0c and 0x0d ids. For example, a list with 0x0c, 0x0d, 0x68 and 0x0b but without 0x10
	 * or 0x6f yields Three.
	 */
	public AvgOilCMD cmdSwitch() {
		// Ids are lowercased so they match the lowercase keys that QueryFlowListItem stores.
		String iid12 = BaseIOBD.toIids((byte) 0x0c).toLowerCase();
		if (MainApplication.keyStreams != null && MainApplication.keyStreams.contains(iid12)) {
			/** 1、两个条件 转速（有） + 空气进气量（有）+ MAF */
			String iid13 = BaseIOBD.toIids((byte) 0x0d).toLowerCase();
			boolean check3 = MainApplication.keyStreams.contains(iid13);
			if (check3) {
				String iid16 = BaseIOBD.toIids((byte) 0x10).toLowerCase();
				if (MainApplication.keyStreams.contains(iid16)) {
					return AvgOilCMD.ONE;
				}
				String iid49 = BaseIOBD.toIids((byte) 0x68).toLowerCase();
				String iid6f = BaseIOBD.toIids((byte) 0x6f).toLowerCase();
				/** 2、两个条件 中控喷油脉宽（有EID=49 68）+ 实际气门开度（有EID=59 6F） */
				if (MainApplication.keyStreams.contains(iid49) && MainApplication.keyStreams.contains(iid6f)) {
					return AvgOilCMD.TWO;
				} else {
					/** 3、两个条件 中控喷油脉宽（有EID=49 68）+ 进气歧管绝对压力（有EID=0B） */
					String iid0b = BaseIOBD.toIids((byte) 0x0b).toLowerCase();
					if (MainApplication.keyStreams.contains(iid49) && MainApplication.keyStreams.contains(iid0b)) {
						return AvgOilCMD.Three;
					} else {
						/** 4、两个条件 进气歧管绝对压力（有EID=0B）+ 平均喷油脉宽（有EID=0F） */
						String iid0f = BaseIOBD.toIids((byte) 0x0f).toLowerCase();
						if (MainApplication.keyStreams.contains(iid0b) && MainApplication.keyStreams.contains(iid0f)) {
							return AvgOilCMD.Four;
						} else {
							/** 5、汽油滤清器前压力（有）+ MAF */
							String iid43 = BaseIOBD.toIids((byte) 0x43).toLowerCase();
							if (MainApplication.keyStreams.contains(iid43)) {
								return AvgOilCMD.Five;
							}
						}
					}
				}
			}
		}
		return AvgOilCMD.Zero;
	}

	public enum AvgOilCMD {
		Zero, ONE, TWO, Three, Four, Five,
	};

}
