/*
 * Drives a list screen with items, buttons, a prompt and a focus index, and keeps a visible row
 * range in step with user input. A message whose header mark is 0xFF is answered only with the
 * current visible range. Any other message is parsed from the body in the order items, buttons,
 * prompt. It is sent as JSON with code 37 unless identical to the last sent, then answered with a
 * key, a clamped item index and the focus index. onUserInput stores the range (key -2) and the
 * selected row (key -1) in atomic fields, which the next processing call reads and clears.
 * rowCount, the range and the last input are shared between these paths, and most methods touching
 * them are synchronized.
 */
package com.draronex.diagnosis;

import com.alibaba.fastjson.JSON;
import com.draronex.common.ByteUtils;
import com.draronex.model.DiagnosticMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.draronex.utils.MiscUtils;
import com.draronex.utils.StringUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.util.internal.StringUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 功能描述：拓扑图
 */
public class PtTopoProcessor extends DiagnosisProcessor {

	/**
	 * JSON of the last notification actually sent. An identical (case-insensitive) JSON is not
	 * sent again.
	 */
	private String currentMsg = "";
	/**
	 * Previous bean compared against in fiterData. Set to null on keys 0, ESC and 2, and on exit
	 * to types 4 or 15.
	 */
	private DiagnosticMessage.TopologicalDiagramBean mbean;
	private DiagnosticMessage.SpecMessage mSpecMessage;
	private ByteUtils.Finder finder;
	private UserInput lastInput;
	/**
	 * Item count of the last shown message. It is 0 after entry or ESC and bounds the visible
	 * range.
	 */
	private int rowCount = 0;// 行数
	private int focusIndex;
	/**
	 * Row picked by the user, where -1 means none. parseFocusIndex reads it and resets it to -1.
	 */
	private AtomicInteger lastspecRowIndex;
	//可视范围起始索引(include)
	private AtomicInteger rangeFromIndex;
	//可视范围结束索引(not include)
	private AtomicInteger rangeToIndex;
	private String tempMsg = "";
	private String TAG = "PtTopoProcessor";

	protected PtTopoProcessor(int ptType) {
		super(ptType);
	}

	@Override
	protected void onEnter(int preType) {
		// Created only once, so the range and selection persist across exit and re-entry; only
		// focusIndex and rowCount are reset here.
		if (rangeFromIndex == null) {
			rangeFromIndex = new AtomicInteger(0);
		}
		if (rangeToIndex == null) {
			rangeToIndex = new AtomicInteger(0);
		}
		if (lastspecRowIndex == null) {
			lastspecRowIndex = new AtomicInteger(-1);
		}
		focusIndex = 0;
		rowCount = 0;
	}

	@Override
	protected void onExit(int nextType) {

		// Other next types keep the previous bean.
		if(nextType == 4 || nextType == 15) {
			mbean = null;
		}
		getPtType();
	}

	/**
	 * 处理可视范围
	 * @param ms
	 */
	private synchronized void processVisibleRange(SharedMessage ms) {
		int rangeFrom = 0, rangeTo = 0;
		// With no rows, both range ends stay 0. Example: rowCount 25 and stored range 0..0 gives
		// 0..10; stored 30..40 gives 0..25; rowCount 6 with 0..0 gives 0..6.
		if (rowCount > 0) {
			rangeFrom = rangeFromIndex.get();
			rangeTo = rangeToIndex.get();
			if(rangeFrom >= rowCount) {
				rangeFrom = 0;
			}
			// A nonzero stored end below rowCount is kept unchanged.
			if(rangeTo < rowCount) {
				if(rangeTo == 0) {
					if (rowCount <= 10) {
						rangeTo = rowCount;
					} else {
						rangeTo = 10;
					}
				}
			}
			else {
				rangeTo = rowCount;
			}
		}

		// The first slot is KEY_NONE, so the reply carries only the range and no key press.
		int[] parameters = {SharedMessage.KEY_NONE,rangeFrom,rangeTo};
		LogUtil.d(TAG,"processVisibleRange rangeFrom =" + rangeFrom +",rangeTo =" +rangeTo);
		DiagnoseUtils.getInstance().reply(parameters);
	}

	private synchronized void processShow(SharedMessage ms) {
		rangeFromIndex.get();
		rangeToIndex.get();
		mSpecMessage = DiagnosticMessage.SpecMessage.newInstance();
		mSpecMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(ms.getHeader().getTitle());
		// rowCount is replaced by the new header's item count before parsing, which sizes the
		// items array in parseItems.
		rowCount = ms.getHeader().getFixedHeader().getItemCount();

		LogUtil.d(TAG,"rowCount --> " + rowCount);

		boolean isok = true;
		if (null == finder)
			finder = new ByteUtils.Finder();
		finder.setSource(ms.getBody(), ms.getBodyIndex());
		// An empty list sends zero items and clears the stored range and selection.
		if (rowCount > 0) {
			isok = parseItems(finder);
		} else {
			mSpecMessage.items = null;
			mSpecMessage.items = new DiagnosticMessage.ACTMessage.ACTItem[0];
            rangeFromIndex.set(0);//清空可视List
            rangeToIndex.set(0);
            lastspecRowIndex.set(-1);
        }
        // Runs whether or not item parsing succeeded, so a pending selection is consumed either
        // way.
        parseFocusIndex(ms);//解析光标索引

        // If an item failed to parse, buttons, prompt and notification are skipped, but
        // endProcessShow below still replies.
        if (isok) {
            // Buttons and then the prompt follow the items in the body, so this order must match
            // the finder's position.
            parseButtons(finder, ms);
			String prompt = finder.nextCString("UTF-8");
			prompt = MiscUtils.deleteSpecifiedCharactersForJsonFast(prompt);
            mSpecMessage.prompt = prompt;
            mSpecMessage.winLeftIndex = ms.getHeader().getFixedHeader().getItemIndex();
            mSpecMessage.winRightIndex = focusIndex;
			MiscUtils.sleep(100);
			onNotification(mSpecMessage);
        }
		// The header item index is sent after it has been clamped to the visible range.
		endProcessShow(ms.getHeader().getFixedHeader().getItemIndex(),focusIndex);
		mSpecMessage = null;

	}

	@Override
	protected void onProcess(SharedMessage ms) {
		// Mark 0xFF is a range request and bypasses all body parsing.
		if (ms.getHeader().getFixedHeader().getMark() == 0xFF) {
			processVisibleRange(ms);
			return;
		}
		processShow(ms);
		return;
	}

	@Override
	protected void onProcessDummy(SharedMessage ms) {
		onProcess(ms);
	}

	@Override
	protected synchronized boolean onUserInput(UserInput input) {
		lastInput = input;
		// Inputs without parameters are only recorded as lastInput, which endProcessShow forwards.
		boolean flag = input.getParameters() != null && input.getParameters().length > 0;
		if(flag) {
			if (input.getKey() == -1) {
				lastspecRowIndex.set(Integer.valueOf(input.getParameters()[0]));
				lastInput.consume();
			} else if (input.getKey() == -2){
				// A range update needs exactly two parameters, the start and the end; other counts
				// are ignored.
				if(input.getParameters().length == 2) {
					rangeFromIndex.set(Integer.valueOf(input.getParameters()[0]));
					rangeToIndex.set(Integer.valueOf(input.getParameters()[1]));
					lastInput.consume();
				}
			}

			if(input.getKey() == 0 || input.getKey() == SharedMessage.KEY_ESC || input.getKey() == 2) {
				mbean = null;
			}

			// Keys 0 to 10 with exactly one parameter also record that parameter as the selected
			// row.
			if(input.getKey() >= 0 && input.getKey() <= 10 && input.getParameters().length == 1) {
				lastspecRowIndex.set(Integer.valueOf(input.getParameters()[0]));
			}

		}
		return true;
	}

	/**
	 * Returns the bean's JSON. When a previous bean exists and the structures match, entries
	 * unchanged from it are removed first, so only differences remain. Any count mismatch sets
	 * showMode and returns the full bean unfiltered. Any exception yields an empty string.
	 */
	private String fiterData(DiagnosticMessage.TopologicalDiagramBean bean){
		String json = "";
		try {
			if(mbean != null && bean != null) {
				if(mbean.items != null && bean.items != null) {
					// Different item counts mean a full redraw rather than a diff.
					if(bean.items.size() != mbean.items.size()) {
						bean.showMode = true;
						return JSON.toJSONString(bean);
					}
					bean.items = fiterItem(mbean.items,bean.items);
				}
				// Prompts are compared only when both have the same name. Then either their forks
				// or their top-level lines are diffed.
				if(mbean.promptDTO != null && bean.promptDTO != null && bean.promptDTO.getName().equals(mbean.promptDTO.getName())) {
					if(bean.promptDTO.getForks() != null && bean.promptDTO.getForks().size() > 0) {
						if(mbean.promptDTO.getForks() != null && mbean.promptDTO.getForks().size() > 0) {
							for(int i = 0 ; i < bean.promptDTO.getForks().size() ; i++) {
								DiagnosticMessage.promptDTO forks = (DiagnosticMessage.promptDTO)bean.promptDTO.getForks().get(i);
								for(int j = 0 ; j < mbean.promptDTO.getForks().size() ; j++) {
									DiagnosticMessage.promptDTO forksOld = (DiagnosticMessage.promptDTO)mbean.promptDTO.getForks().get(j);
									if(forks != null && forksOld != null && forks.getName().equals(forksOld.getName())) {
										if(forks.getLines() != null && forks.getLines().size() > 0 && forksOld.getLines() != null && forksOld.getLines().size() > 0) {
											if(forksOld.getLines().size() != forks.getLines().size()) {
												bean.showMode = true;
												return JSON.toJSONString(bean);
											}
											for(int log = 0 ; log < forksOld.getLines().size() ; log ++) {
												DiagnosticMessage.linesDTO linesOld = (DiagnosticMessage.linesDTO) forksOld.getLines().get(log);
												for(int k = 0 ; k < forks.getLines().size() ; k++) {
													DiagnosticMessage.linesDTO forksLine = (DiagnosticMessage.linesDTO)forks.getLines().get(k);
													if(!StringUtil.isNullOrEmpty(forksLine.getName()) && !StringUtil.isNullOrEmpty(linesOld.getName())) {
														if(forksLine.getName().equals(linesOld.getName()) && forksLine.getNodes() != null && linesOld.getNodes() != null) {
															// A node-count difference forces a redraw only when
															// the old line had nodes.
															if(forksLine.getNodes().size() != linesOld.getNodes().size() && linesOld.getNodes().size() > 0) {
																bean.showMode = true;
																return JSON.toJSONString(bean);
															}
															List<DiagnosticMessage.nodesDTO> list = fiterNodes(forksLine.getNodes(),linesOld.getNodes());
															((DiagnosticMessage.linesDTO)forks.getLines().get(k)).setNodes(list);
														}
													}
												}
											}
										}
									}
								}
							}
						}

					}else {
						// Without forks, the prompt's own lines are matched by name and their
						// nodes diffed.
						if(bean.promptDTO.getLines() != null && bean.promptDTO.getLines().size() > 0&& mbean.promptDTO.getLines() != null && mbean.promptDTO.getLines().size() > 0) {
							if(mbean.promptDTO.getLines().size() != bean.promptDTO.getLines().size()) {
								bean.showMode = true;
								return JSON.toJSONString(bean);
							}
							for(int j = 0 ; j < mbean.promptDTO.getLines().size() ; j ++) {
								DiagnosticMessage.linesDTO linesOld = (DiagnosticMessage.linesDTO)mbean.promptDTO.getLines().get(j);
								for(int i = 0 ; i < bean.promptDTO.getLines().size() ; i ++) {
									DiagnosticMessage.linesDTO lines = (DiagnosticMessage.linesDTO)bean.promptDTO.getLines().get(i);
									if(!StringUtil.isNullOrEmpty(lines.getName()) && !StringUtil.isNullOrEmpty(linesOld.getName())) {
										if(lines.getName().equals(linesOld.getName()) && lines.getNodes() != null && linesOld.getNodes() != null) {
											if(lines.getNodes().size() != linesOld.getNodes().size() && linesOld.getNodes().size() > 0) {
												bean.showMode = true;
												return JSON.toJSONString(bean);
											}
											List<DiagnosticMessage.nodesDTO> list = fiterNodes(lines.getNodes(),linesOld.getNodes());
											((DiagnosticMessage.linesDTO)bean.promptDTO.getLines().get(i)).setNodes(list);
										}
									}
								}
							}
						}
					}
				}
			}
			json = JSON.toJSONString(bean);
		} catch (Exception e) {
			e.printStackTrace();
			json = "";
		}
		return json;
	}
	
	public synchronized void onNotification(DiagnosticMessage.SpecMessage msg) {
		if (msg == null) {
			return;
		}
		String json = "";
		json += msg.toJsonString();
		LogUtil.d(TAG,"onNotification = " + json);
		// The first JSON is stored and sent. Later ones are dropped when equal to the last sent.
		if(StringUtils.isNull(currentMsg)){
			currentMsg = json;
		} else {
			if(currentMsg.equalsIgnoreCase(json)){
				return;
			}
		}
		DiagnosisMessage msd = MessageUtils.getInstance().getMessage();
		AppMessage am = new AppMessage();
		am.setBody(json);
		am.setCode(37);
		if (null == msd) {
			LogUtil.e(TAG, "PT_ACT - " + "消息异常");
			return;
		}
		msd.setResultNoClose(am);
		currentMsg = json;
		// The message is recycled only after a successful send.
		msg.recycle();
	}

	private synchronized void endProcessShow(int index, int index1) {
		// A still-valid input is forwarded once and then consumed. Keys -1 and -2 only updated
		// state, so they are replied as KEY_NONE.
		boolean consumed = lastInput != null && lastInput.isValid();
		int keyCode = SharedMessage.KEY_NONE;

		//选中和可视范围的输入按刷新处理
		if (consumed) {
			keyCode = lastInput.getKey();
			if (keyCode == -1
					|| keyCode == -2) {
				keyCode = SharedMessage.KEY_NONE;
			}
			lastInput.consume();
		}
		int tempIndex = rangeFromIndex.get();
		int tempIndex1 = rangeToIndex.get();
		// Clamping applies only when a range is set. Example: range 10..20 turns index 5 into 10
		// and index 25 into 20; index 12 stays.
		if (tempIndex > 0 || tempIndex1 > 0) {
			if (index < tempIndex) {
				index = tempIndex;
			} else if (index >= tempIndex1) {
				index = tempIndex1;
			}
		}
		int[] parameters = { keyCode, index, index1 };
		DiagnoseUtils.getInstance().reply(parameters);
		if(keyCode == 0 || keyCode == SharedMessage.KEY_ESC) {
			mbean = null;
		}
        // ESC clears the range, the selection and rowCount, so the next range request restarts
        // from 0..10.
        if (keyCode == SharedMessage.KEY_ESC) {
            rangeFromIndex.set(0);
            rangeToIndex.set(0);
            lastspecRowIndex.set(-1);
            rowCount = 0;
        }
	}

	/**
	 * 功能描述：解析items
	 * 
	 * @param finder
	 * @return
	 */
	private boolean parseItems(ByteUtils.Finder finder) {
		// The array is sized rowCount. Each item is preceded by an array marker and then name,
		// value and unit strings. The first failure returns false and leaves later slots null.
		mSpecMessage.items = null;
		mSpecMessage.items = new DiagnosticMessage.ACTMessage.ACTItem[rowCount];

		for (int i = 0; i < mSpecMessage.items.length; i++) {
			DiagnosticMessage.ACTMessage.ACTItem item = new DiagnosticMessage.ACTMessage.ACTItem();
			try {
				finder.nextArray();
				item.id = i;
				String name = finder.nextCString("UTF-8");
				name = MiscUtils.deleteSpecifiedCharactersForJsonFast(name);
				item.name = name;
				String value = finder.nextCString("UTF-8");
				value = MiscUtils.deleteSpecifiedCharactersForJsonFast(value);
				item.value = value;
				String unit = finder.nextCString("UTF-8");
				unit = MiscUtils.deleteSpecifiedCharactersForJsonFast(unit);
				item.unit = unit;
				mSpecMessage.items[i] = item;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} // end of for
		return true;
	}

	/**
	 * 功能描述：解析焦点
	 * 
	 */
	private void parseFocusIndex(SharedMessage ms) {
		// A header focus of 0xFFFF is treated as absent, so the user's selected row is used if one
		// is set; otherwise focusIndex keeps its earlier value.
		if (ms.getHeader().getFixedHeader().getFocusIndex() != 0xFFFF) {
			focusIndex = ms.getHeader().getFixedHeader().getFocusIndex();
		} else {
			if (lastspecRowIndex.get() > -1) {
				focusIndex = lastspecRowIndex.get();
			}
		}
        lastspecRowIndex.set(-1);
	}

	/**
	 * 功能描述：解析buttons
	 * 
	 * @param finder
	 * @param ms
	 *            flag为按钮个数
	 */
	private void parseButtons(ByteUtils.Finder finder, SharedMessage ms) {
		// The header flag gives the button count. Each button is a text followed by a byte where
		// nonzero means enabled, and its key is its position.
		int buttonCount = ms.getHeader().getFixedHeader().getFlag();
		mSpecMessage.buttons = new DiagnosticMessage.DTCMessage.ButtonItem[buttonCount];
		for (int i = 0; i < buttonCount; i++) {
			DiagnosticMessage.DTCMessage.ButtonItem bt = new DiagnosticMessage.DTCMessage.ButtonItem();
			bt.key = i;
			bt.mask = 0;
			bt.text = MiscUtils.deleteSpecifiedCharactersForJsonFast(finder.nextCString("UTF-8"));
			bt.enabled = finder.nextByte() != 0;
			mSpecMessage.buttons[i] = bt;
		}
	}

	/**
	 * Removes from the first list every node equal in all seven compared fields to some node in
	 * the second, and returns the modified first list. If the first list is null or empty, the
	 * second list is returned. Example: first [A,B] and second [A] give [B]. After a removal, i--
	 * rechecks the element that shifted into slot i.
	 */
	public static List<DiagnosticMessage.nodesDTO> fiterNodes(List<DiagnosticMessage.nodesDTO> firstArrayList,
			List<DiagnosticMessage.nodesDTO> secondArrayList) {
		if (firstArrayList != null && firstArrayList.size() != 0) {
			try {
				for (int i = 0; i < firstArrayList.size(); i++) {
					DiagnosticMessage.nodesDTO node = firstArrayList.get(i);
					for (int j = 0; j < secondArrayList.size(); j++) {
						DiagnosticMessage.nodesDTO nodeOld = secondArrayList.get(j);
						if (node.getName().equals(nodeOld.getName()) && node.getAbbr().equals(nodeOld.getAbbr())
								&& node.getChecked() == nodeOld.getChecked() && node.getDtccount() == nodeOld.getDtccount()
								&& node.getString().equals(nodeOld.getString()) && node.getStatus() == nodeOld.getStatus()
								&& node.getNodetype() == nodeOld.getNodetype()) {
							//未变化的节点移除
							firstArrayList.remove(node);
							i--;
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return firstArrayList;
		}
		return secondArrayList;
	}

	/**
	 * Removes from the second list each item whose id, name, value and unit match an item in the
	 * first, and returns the second list. An exception leaves the partially filtered list.
	 */
	public static List<DiagnosticMessage.ACTMessage.ACTItem> fiterItem(List<DiagnosticMessage.ACTMessage.ACTItem> firstArrayList,
			List<DiagnosticMessage.ACTMessage.ACTItem> secondArrayList) {
		try {
			for (int i = 0; i < secondArrayList.size(); i++) {
				DiagnosticMessage.ACTMessage.ACTItem item = secondArrayList.get(i);
				for (int j = 0; j < firstArrayList.size(); j++) {
					DiagnosticMessage.ACTMessage.ACTItem itemOld = firstArrayList.get(j);
					if (item.id == itemOld.id && item.name.equals(itemOld.name) && item.value.equals(itemOld.value)
							&& item.unit.equals(itemOld.unit)) {
						//未变化的项移除
						secondArrayList.remove(item);
						i--;
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return secondArrayList;
	}

}
