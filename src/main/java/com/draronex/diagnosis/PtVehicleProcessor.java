/*
 * Handles the vehicle-selection step by re-encoding each incoming message into the platform buffer
 * and replying with it unchanged. interceptInput claims every input. onUserInput acts only on keys
 * 1 and ESC when the input's type matches this processor's or is 101: it writes that key as the
 * selected index into the stored message and sends nothing itself. onEnter and onExit clear the
 * stored message.
 */
package com.draronex.diagnosis;

import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * @Description: 车系选择
 */
public class PtVehicleProcessor extends DiagnosisProcessor {

	private SharedMessage lastSharedMessage;
	
	protected PtVehicleProcessor(int ptType) {
		super(ptType);
	}

	@Override
	protected void onEnter(int preType) {
		lastSharedMessage = null;
	}

	@Override
	protected void onExit(int nextType) {
		lastSharedMessage = null;
	}

	@Override
	protected void onProcess(SharedMessage ms) {
		// Kept so onUserInput can set the selected index on it.
		lastSharedMessage = ms;
		if (ms.getHeader().getFixedHeader().getFlag() == 0)
		{
			ms.getHeader().getFixedHeader().getState();
		}
		ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
		ms.writeBuffer(buf);
		byte[] result = ByteBufUtil.getBytes(buf);
		DiagnoseUtils.getInstance().reply(result);
	}
	
	@Override
	public boolean interceptInput(UserInput input) {
		return true;
	}

	@Override
	protected void onProcessDummy(SharedMessage ms) {
		onProcess(ms);
	}

	@Override
	protected boolean onUserInput(UserInput input) {
		// Returning false for other keys or input types reports the input as not handled.
		if (getPtType() == input.getPtType() || input.getPtType() == 101) {
			if(input.getKey() == 1) {
				lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
				return true;
			}

			if(input.getKey() == SharedMessage.KEY_ESC) {
				lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
				return true;
			}
		}
		return false;
	}
}
