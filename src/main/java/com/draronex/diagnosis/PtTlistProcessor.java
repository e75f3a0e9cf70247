/*
 * Parses a list message into a title and items, each with a text, a help string and a status byte,
 * and serializes it to JSON. The JSON goes to the current DiagnosisMessage with code 35, and the
 * item strings are then cleared. The incoming SharedMessage is kept, so a later user input can
 * write the chosen key as the selected index into its header and reply with the re-encoded buffer.
 * onEnter and onExit clear that state, so onUserInput depends on onProcess having run since the
 * last entry.
 */
package com.draronex.diagnosis;

import com.google.gson.Gson;
import com.draronex.common.ByteUtils;
import com.draronex.model.DiagnosticMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.draronex.utils.MiscUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/**
 * @Description: 确认列表
 */
public class PtTlistProcessor extends DiagnosisProcessor {
	private static final String TAG = "PT_TLIST";

	/**
	 * Last message processed. onUserInput edits its header and re-encodes it as the reply.
	 */
	private SharedMessage  lastSharedMessage;
	private DiagnosticMessage.TListMessage   mTListMessage;
	/**
	 * Created once and reused; setSource repositions it on each new body.
	 */
	private ByteUtils.Finder         finder;

	protected PtTlistProcessor(int ptType) {
		super(ptType);
	}

	@Override
	protected void onEnter(int preType) {
		lastSharedMessage = null;
		mTListMessage     = null;
	}

	@Override
	protected void onExit(int nextType) {
		lastSharedMessage = null;
		mTListMessage     = null;
	}

	@Override
	protected void onProcess(SharedMessage ms) {
		// The message object is reused across calls; only its title and items are replaced below.
		if (null == mTListMessage) {
			mTListMessage   = new DiagnosticMessage.TListMessage();
		}
		lastSharedMessage   = ms;
		mTListMessage.title = ms.getHeader().getTitle();
		// The header item count sizes the items array; a count of 0 sends a JSON list with no
		// items.
		int num = ms.getHeader().getFixedHeader().getItemCount();
		mTListMessage.items = new DiagnosticMessage.TListMessage.Item[num];
		if (null == finder)
			finder = new ByteUtils.Finder();
		finder.setSource(ms.getBody(), ms.getBodyIndex());
		for (int i = 0; i < num; i++) {
			// A parse failure is printed and the loop moves to the next item, leaving this item's
			// unread fields null. The finder may then be part-way through the failed item.
			try {
			mTListMessage.items[i] = new DiagnosticMessage.TListMessage.Item();
			mTListMessage.items[i].text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
			mTListMessage.items[i].help = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
			// The status byte is masked to an unsigned value from 0 to 255.
			mTListMessage.items[i].status = finder.nextByte() & 0xFF;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        DiagnosisMessage msd = MessageUtils.getInstance().getMessage();
        AppMessage am = new AppMessage();
        String json = mTListMessage.toJsonString();
        am.setBody(json);
        am.setCode(35);
        LogUtil.e(TAG, new Gson().toJson(am));
        // Without a current DiagnosisMessage the JSON is only logged, and the clearing below is
        // skipped.
        if (null == msd) {
            LogUtil.e(TAG, TAG + " - " + "消息异常");
            return;
        }
        msd.setResultNoClose(am);
		// After the send, the title and item references are released; the items array itself stays
		// until the next onProcess.
		mTListMessage.title = null;
		for (int i = 0; i < num; i++) {
			try {
				mTListMessage.items[i].text = null;
				mTListMessage.items[i].help = null;
				mTListMessage.items[i]      = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onProcessDummy(SharedMessage ms) {
		onProcess(ms);
	}

	@Override
	protected boolean onUserInput(UserInput input) {
		// Negative keys are accepted as handled, but no reply is sent.
		if (input.getKey() < 0) return true;
		ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
		// The key value is written as the selected index, then the whole stored message is encoded
		// into the platform buffer and sent back.
		lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
		lastSharedMessage.writeBuffer(buf);
		byte[] res = ByteBufUtil.getBytes(buf);
		DiagnoseUtils.getInstance().reply(res);
		return true;
	}
}
