/*
 * Turns the diagnostic engine's data-stream (CDS) frames into JSON messages for the front end, and
 * answers each frame with a reply. onProcess sends a frame down one of two paths, chosen by the
 * header mark. Mark 255 goes to processVisibleRange, which tells the engine which row window and
 * focus row to send. Other marks go to processShow, which decodes every row, builds ranges and
 * reference text for the visible rows, and merges them with the previous frame before pushing a
 * copy through onNotification. onUserInput runs between frames and stores the window, focus row
 * and exit request in shared atomic fields that the next processShow reads. onEnter must run
 * before any frame, because it creates those fields.
 */
package com.draronex.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.draronex.common.ACache;
import com.draronex.common.ByteUtils;
import com.draronex.common.ContextHolder;
import com.draronex.model.DiagnosticMessage;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.draronex.utils.MiscUtils;
import com.draronex.utils.StringUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class PtCdsProcessor extends DiagnosisProcessor {
    /**
     * Size of the row window asked for when the engine reports no window end yet: 150 on the first
     * visible-range request (rowCount is 0), and 12 after that.
     */
    private int loadCount = 150;//当前加载行数
    /**
     * Set by the -3 input, which asks for custom reference info. It makes the next processShow
     * rebuild the item array, and that processShow clears it again.
     */
    private AtomicBoolean saveReferenceData = new AtomicBoolean(false);//是否保存参考值
    private AtomicBoolean mIsCustomContainReference = new AtomicBoolean(false);//是否含有自定义参考信息
    private AtomicInteger mTopIndex  = new AtomicInteger(0);//当前屏幕上顶部索引
    private AtomicInteger mBottomIndex  = new AtomicInteger(0);//当前屏幕底部索引
    /**
     * Filled elsewhere. loadCustomReference looks items up here by a key such as "Speed(km/h)",
     * built from the item's name and unit.
     */
    HashMap<String , String> mMapReference = new HashMap<>();//key : item.name(item.unit) ， value : 参考信息
    /**
     * Set by onEnter from the diagnosis path for the cached language, with any "->" prefix
     * replaced by the cached user key.
     */
    private String cdsPathFlag;//参考信息路径标志
    /**
     * Copied from each frame's fixed header. A value of 1 makes onNotification send code 102
     * instead of 10.
     */
    private int flag = -1;
    protected PtCdsProcessor(int ptType) {
        super(ptType);
    }

    final static String TAG = "PT_CDS";

    /**
     * Reset to 0 on ESC, so the next visible-range request falls back to the 150-row first load.
     */
    private int rowCount; // CDS页面实际数据项数，由包头中itemCount指定
    private AtomicInteger cdsRangeFromIndex; // CDS指令窗口的起始行
    private AtomicInteger cdsRangeToIndex; // CDS指令窗口的结束行
    private DiagnosticMessage.CDSMessage lastCDSMessage;
    private SharedMessage lastSharedMessage;
    /**
     * -1 means no row was chosen by the front end. Otherwise the value comes from a -1 input and
     * overrides the header's focus row in processShow's reply.
     */
    private AtomicInteger lastActRowIndex;//焦点行
    private UserInput lastInput;
    private AtomicBoolean isFirstPostToFrontEnd;
    private DiagnosticMessage.CDSMessage mTmpCdsMsg; //临时保存对象
    /**
     * Set when ESC is pressed so that the next processShow replies with ESC even if lastInput has
     * already been consumed.
     */
    private boolean delayExit = false;


    @Override
    protected void onEnter(int lastProc) {
        // Lazy creation keeps the objects from an earlier visit, while the focus row and the
        // first-post flag are always reset on entry.
        if (lastCDSMessage == null)
            lastCDSMessage = new DiagnosticMessage.CDSMessage();
        if (cdsRangeFromIndex == null)
            cdsRangeFromIndex = new AtomicInteger(0);
        if (cdsRangeToIndex == null)
            cdsRangeToIndex = new AtomicInteger(0);
        if (lastActRowIndex == null)
            lastActRowIndex = new AtomicInteger(-1);
        else
            lastActRowIndex.set(-1);
        if (isFirstPostToFrontEnd == null)
            isFirstPostToFrontEnd = new AtomicBoolean(true);
        else
            isFirstPostToFrontEnd.set(true);
        mIsCustomContainReference.set(false);
        saveReferenceData.set(false);


        //请求用户自己选择的手机本地得利语言
        String strRet = null;
        try{
            // The language saved in the cache defaults to "CN", is converted by reverseCulture,
            // and is then used to get the diagnosis path. For example, a path "X->/a/b" becomes
            // the cached diagnoseKey followed by "/a/b".
            String szLang = ACache.get(ContextHolder.getContext()).getAsString("key_save_Locale");
            if (StringUtils.isNull(szLang)){
                szLang = "CN";
            }
            szLang = MiscUtils.reverseCulture(szLang);
            strRet = MyExport.getDiagPath(szLang);

            //获取用户唯一标志
            int nIndex = strRet.indexOf("->");
            if (nIndex >= 0){
                String szRetFlag = ACache.get(ContextHolder.getContext()).getAsString("diagnoseKey");
                strRet = szRetFlag +  strRet.substring(nIndex+2);
            }

            //获取参考信息路径标志
            cdsPathFlag = strRet;
        }catch (Exception e){
            // Any failure is only logged, so cdsPathFlag keeps whatever value it had before.
            Log.d("PtCdsProcessor","can not create reference info");
        }


        if (mTmpCdsMsg == null)
            mTmpCdsMsg = new DiagnosticMessage.CDSMessage();
    }


    @Override
    protected void onExit(int nextProc) {
        // Dropping these makes the next onEnter create a fresh scratch message. lastCDSMessage is
        // created again there as well.
        lastCDSMessage = null;
        lastInput = null;
        mTmpCdsMsg = null;
        mIsCustomContainReference.set(false);
        isFirstPostToFrontEnd.set(true);
        saveReferenceData.set(false);
        mMapReference = null;
    }

    @Override
    protected void onProcess(SharedMessage message) {
        lastSharedMessage = message;
        flag = message.getHeader().getFixedHeader().getFlag();
        // Mark 255 frames only negotiate the visible range and are answered without any front-end
        // push. All other frames carry row data.
        if (message.getHeader().getFixedHeader().getMark() == 255) {
            processVisibleRange(message);
        } else {
            processShow(message);
        }
    }

    @Override
    protected void onProcessDummy(SharedMessage message) {
        // Dummy frames follow the same path as real ones.
        onProcess(message);
    }

    // CDS实际上并不需完整处理UserInput中对应按键的Key：
    // 对于SDK，返回任意移动或按键都将退到主菜单（SEL除外）；
    // 对于APP，OK按键退到主菜单，其它如上下左右或其它均回格式化问句页面。
    // 所以这里只需处理退出，其它仅仅是消耗一个UserInput对象就行。
    @Override
    synchronized protected boolean onUserInput(UserInput input) {
        lastInput = input;
        // Negative keys with parameters are front-end commands rather than key presses. -1 carries
        // a focus row, -2 carries a from/to window pair, and -3 asks for custom reference info.
        boolean isVisibleRange = input.getParameters() != null && input.getParameters().length > 0;

        // 退出：回传当前帧，并在下一帧延迟退出
        if (input.getKey() == SharedMessage.KEY_ESC) {
            // The last frame is sent back with ESC as its selected index. delayExit then makes the
            // next processShow reply ESC and reset the window.
            ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(input.getKey());
            lastSharedMessage.writeBuffer(buf);
            byte[] buffer = ByteBufUtil.getBytes(buf);
            DiagnoseUtils.getInstance().reply(buffer);
            delayExit = true;
            return true;
        } else if (input.getKey() == -3) {
            // FrontEnd请求自定义参考
            if (lastCDSMessage == null || lastCDSMessage.items == null || lastCDSMessage.items.length == 0) {
                return true;
            }
            loadCustomReference();
            saveReferenceData.set(true);
        } else if (isVisibleRange && input.getKey() == -1) {
            // Integer.valueOf throws NumberFormatException if the parameter is not a decimal
            // number. A stored value here takes priority over the header focus in processShow's
            // reply.
            lastActRowIndex.set(Integer.valueOf(input.getParameters()[0]));
            lastInput.consume();
        } else if (isVisibleRange && input.getParameters().length == 2 && input.getKey() == -2) {
            cdsRangeFromIndex.set(Integer.valueOf(input.getParameters()[0]));
            cdsRangeToIndex.set(Integer.valueOf(input.getParameters()[1]));
            lastInput.consume();
        }

        return true;
    }

    /**
     * 发送给前端
     *
     * @param msg
     */
    synchronized public void onNotification(DiagnosticMessage.CDSMessage msg) {
        String body;
        // The first push after entry, or after the row count changes, sends the full JSON. Later
        // pushes call toJsonString(true).
        if (isFirstPostToFrontEnd.get()) {
            body = msg.toJsonString();
            isFirstPostToFrontEnd.set(false);
        } else {
            body = msg.toJsonString(true);
        }

        int code = this.flag == 1 ? 102 : 10;
        DiagnosisMessage dm = MessageUtils.getInstance().getMessage();

        AppMessage m = new AppMessage();
        m.setBody(body);
        m.setCode(code);
        Gson g=new Gson();
        LogUtil.e(TAG,"==>"+g.toJson(m));
        // If no diagnosis message is available, the body is only logged and dropped.
        if (dm == null) {
            LogUtil.e(TAG,"PT_CDS - 消息异常");
        }else {
            dm.setResultNoClose(m);
        }
    }
    /**
     * 处理可视范围
     *
     * @param msg 帧消息
     */
    synchronized private void processVisibleRange(SharedMessage msg) {
        LogUtil.e(TAG, "this.rowCount = " + rowCount);

        // A rowCount of 0 means no data frame has been decoded yet, so a large first load of 150
        // rows is asked for.
        if (this.rowCount == 0) {
            //进入CDS菜单，首次往SDK发送数据
            loadCount = 150;
        } else {
            loadCount = 15 - 3;
        }

        int finalFromIndex = 0;
        int finalEndIndex = 0;
        // Both ends of the window are clamped to the rows known from the last data frame. For
        // example, with rowCount 40, loadCount 12, from 5 and to 0, the result is from 5 and end
        // 12, the end is stored, and the focus is 13. With rowCount 10 and to 3, rowCount is not
        // above 12, so the end becomes 10.
        if (rowCount > 0) {
            int fromIndex = cdsRangeFromIndex.get();
            int toIndex = cdsRangeToIndex.get();
            if (fromIndex < rowCount)
                finalFromIndex = fromIndex;
            else
                finalFromIndex = 0;
            if (toIndex < rowCount) {
                if (rowCount > loadCount) {
                    if (toIndex == 0) {
                        finalEndIndex = rowCount > loadCount ? loadCount : rowCount;
                        cdsRangeToIndex.set(finalEndIndex);
                    } else
                        finalEndIndex = toIndex;
                } else {
                    finalEndIndex = rowCount;
                    cdsRangeToIndex.set(finalEndIndex);
                }
            } else
                finalEndIndex = rowCount;
        }
        // The focus row is one past the window end, capped at rowCount. With no rows, all three
        // values stay 0.
        final int finalLastActRowIndex = (finalEndIndex + 1 > rowCount) ? rowCount : finalEndIndex + 1;

        ByteBuf buf = DiagnoseUtils.getInstance().getByteBuf();
        msg.getHeader().getFixedHeader().setItemIndex(finalFromIndex);
        msg.getHeader().getFixedHeader().setFocusIndex(finalLastActRowIndex);
        msg.getHeader().getFixedHeader().setSelectedIndex(SharedMessage.KEY_NONE);
        // The reply is written with no body, so it carries only the adjusted header indices and
        // KEY_NONE.
        msg.setBody(null);
        msg.writeBuffer(buf);
        byte[] buffer = ByteBufUtil.getBytes(buf);
        DiagnoseUtils.getInstance().reply(buffer);
    }

    synchronized private void processShow(SharedMessage msg) {
        synchronized (this) {
            // 当前窗口起始和结束行，在用户滚动窗口中始终有效
            final int wndFirstRowIndex = cdsRangeFromIndex.get();
            // If no window end is set, or it is not past the start, an 8-row span is assumed. For
            // example, from 20 and to 0 gives rows 20 to 28 inclusive.
            final int wndLastRowIndex = cdsRangeToIndex.get() <= wndFirstRowIndex ? (wndFirstRowIndex + 8) : cdsRangeToIndex.get();
            // The item array is rebuilt when a custom reference was requested, when nothing has
            // been decoded yet, or when the header's item count differs from the stored rows.
            // Otherwise the previous arrays are reused and merged.
            final boolean buildItemFmtStr = !saveReferenceData.get() &&  this.lastCDSMessage.items != null && this.lastCDSMessage.items.length == msg.getHeader().getFixedHeader().getItemCount() ? false : true;
            if (buildItemFmtStr) {
                saveReferenceData.set(false);
            }
            mTopIndex.set(wndFirstRowIndex);
            mBottomIndex.set(wndLastRowIndex);
            this.lastCDSMessage.title = MiscUtils.deleteSpecifiedCharactersForJsonFast(msg.getHeader().getTitle());
            final int button = msg.getHeader().getFixedHeader().getButton();
            // Button flags come from the header's button bits: bit0 is help, and bits 1 and 2 are
            // the two user buttons. For example, 0x5 gives help and user button 2.
            this.lastCDSMessage.hasHelpBtn = (button & 0x1) > 0; // HELP: bit0
            this.lastCDSMessage.hasUserBtn1 = (button & 0x2) > 0;
            this.lastCDSMessage.hasUserBtn2 = (button & 0x4) > 0;
            // hasReferenceReal keeps the header's own flag. hasReference is recomputed later to
            // include custom reference info.
            this.lastCDSMessage.hasReference = msg.getHeader().getInfo().equals("@REFERENCE");
            this.lastCDSMessage.hasReferenceReal = this.lastCDSMessage.hasReference;

            //包头中的数据项数
            final int usedCount = msg.getHeader().getFixedHeader().getItemCount();
            //行数变化时按首次推送处理
            if (this.rowCount != usedCount) {
                this.lastCDSMessage.showMode = true;
                isFirstPostToFrontEnd.set(true);
            }else {
                this.lastCDSMessage.showMode = false;
            }
            if (isFirstPostToFrontEnd.get()){
                this.lastCDSMessage.showMode = true;
            }

            this.rowCount = usedCount; // 数据项行数

            boolean decodeFinished = true;
            if (this.rowCount > 0) {
                if( buildItemFmtStr) {
                    // When the array is not rebuilt, the scratch array from the last frame is
                    // reused. Its length equals rowCount, because the rebuild is skipped only when
                    // the stored items have the same count.
                    mTmpCdsMsg.items = new DiagnosticMessage.CDSMessage.CDSItem[usedCount]; // 前后端统一都是usedCount
                }

                final ByteUtils.Finder sh = new ByteUtils.Finder();
                sh.setSource(msg.getBody(),msg.getBodyIndex());
                // Every row's four strings must be read, even outside the window, or the finder
                // would lose its place in the body for later rows and the trailing fields.
                for (int i = 0;i < this.rowCount ; i++) {
                    if(mTmpCdsMsg.items[i] == null) {
                        mTmpCdsMsg.items[i] = new DiagnosticMessage.CDSMessage.CDSItem();
                    }
                    sh.nextArray();
                    mTmpCdsMsg.items[i].id = String.valueOf(i); // 手工构造，用于传递给前端
                    mTmpCdsMsg.items[i].name = MiscUtils.deleteSpecifiedCharactersForJsonFast(sh.nextCString("UTF-8")); // 前后端统一utf8
                    mTmpCdsMsg.items[i].value = MiscUtils.deleteSpecifiedCharactersForJsonFast(sh.nextCString("UTF-8"));
                    mTmpCdsMsg.items[i].unit = MiscUtils.deleteSpecifiedCharactersForJsonFast(sh.nextCString("UTF-8"));
                    mTmpCdsMsg.items[i].help = MiscUtils.deleteSpecifiedCharactersForJsonFast(sh.nextCString("UTF-8"));

                    // 可视范围外的项在逻辑上视为已跳过，所以不作处理。
                    if (wndFirstRowIndex <= i && wndLastRowIndex >= i) {
                        try {
                            if(mIsCustomContainReference.get()) {
                                if (buildItemFmtStr) {
                                    mTmpCdsMsg.items[i].custom = ""; //默认为空
                                }else {
                                    mTmpCdsMsg.items[i].custom = lastCDSMessage.items[i].custom;  //获取最近一次
                                }
                            }

                            // Numeric values get a ±10% display range, formatted with the value's
                            // own number of decimals. For example, "10.0" gives min "9.0" and max
                            // "11.0", and "-10.0" gives min "-11.0" and max "-9.0". Non-numeric
                            // values are passed on as text.
                            Float numeric =  getNumberic(mTmpCdsMsg.items[i].value);
                            if (numeric != null) {
                                float nNumberic = numeric;
                                String strVal = getFmtString(mTmpCdsMsg.items[i].value);
                                if (nNumberic < 0) { // 负值时max/min对调
                                    mTmpCdsMsg.items[i].min = String.format(Locale.US, strVal, nNumberic * 1.1f);
                                    mTmpCdsMsg.items[i].max = String.format(Locale.US, strVal, nNumberic * 0.9f);
                                } else {
                                    mTmpCdsMsg.items[i].max = String.format(Locale.US, strVal, nNumberic * 1.1f);
                                    mTmpCdsMsg.items[i].min = String.format(Locale.US, strVal, nNumberic * 0.9f);
                                }
                                mTmpCdsMsg.items[i].realMin = mTmpCdsMsg.items[i].value;// 真实最小/最大值初始为当前值
                                mTmpCdsMsg.items[i].realMax = mTmpCdsMsg.items[i].value;
                                mTmpCdsMsg.items[i].text = null;
                            } else {
                                mTmpCdsMsg.items[i].min = null;
                                mTmpCdsMsg.items[i].max = null;
                                mTmpCdsMsg.items[i].realMin = null;
                                mTmpCdsMsg.items[i].realMax = null;
                                mTmpCdsMsg.items[i].text = mTmpCdsMsg.items[i].value;
                            }
                        } catch (Exception e) {
                            // A failure in any visible row stops the trailing fields from being
                            // read, and this frame is not pushed to the front end.
                            decodeFinished = false;
                        }
                    }
                }

                // 用户按键信息
                if (decodeFinished) {
                    // The field after the rows is skipped. Then come the two user button captions.
                    sh.nextCString("UTF-8");
                    this.lastCDSMessage.userBtn1Text = sh.nextCString("UTF-8");
                    this.lastCDSMessage.userBtn2Text = sh.nextCString("UTF-8");

                    //处理参考值：每行依次为参考值、最小值、最大值
                    if (this.lastCDSMessage.hasReferenceReal) {
                        int nIIndex = 0;
                        // Each row has three reference strings, and all rows are read to keep the
                        // finder's position. Only visible rows store them. The display text is the
                        // reference value, the range, or both on two lines, for example "5\n[1,
                        // 9]".
                        for (int i = 0; i < this.rowCount; i++) {
                            String refVal = sh.nextCString("UTF-8");
                            String refMin = sh.nextCString("UTF-8");
                            String refMax = sh.nextCString("UTF-8");
                            if (wndFirstRowIndex <= i && i <= wndLastRowIndex) { // 仅在可视范围内处理参考值
                                mTmpCdsMsg.items[i].refValue = refVal;
                                mTmpCdsMsg.items[i].refMin = refMin;
                                mTmpCdsMsg.items[i].refMax = refMax;

                                //构造参考值范围
                                String show = null;
                                if (!TextUtils.isEmpty(refVal)){
                                    show = refVal;
                                }
                                if (!TextUtils.isEmpty(refMin) && !TextUtils.isEmpty(refMax)){
                                    if (TextUtils.isEmpty(show)){
                                        show = "["+refMin+", "+refMax+"]";
                                    }else {
                                        show += ("\n"+"["+refMin+", "+refMax+"]");
                                    }
                                }
                                mTmpCdsMsg.items[i].ref = show;

                            }
                            //统计带参考值的行数
                            if (!TextUtils.isEmpty(refVal) || (!TextUtils.isEmpty(refMin) && !TextUtils.isEmpty(refMax))){
                                nIIndex++;
                            }
                        }

                        //并非每行都有参考值时显示参考按钮
                        if (nIIndex!= this.rowCount){
                            this.lastCDSMessage.showRefBtn = true;
                        }
                    }else{
                        this.lastCDSMessage.showRefBtn = true;
                    }

                    // 每帧都重新建立数组，max/min取最大和最小。
                    try {
                        if (buildItemFmtStr) {
                            // After a rebuild, the stored items are a fresh copy with no history
                            // to merge. Custom references are then applied to the new copy.
                            this.lastCDSMessage.items = createAndCopyCdsItem(mTmpCdsMsg.items); // 直接对数组全体创建
                            loadCustomReference(); //加载自定义的参考值
                        } else {
                            // Only visible rows are merged. realMax and max keep the larger of
                            // this frame and the stored value, and realMin and min keep the
                            // smaller, each formatted with the current value's decimals. For
                            // example, a stored realMax of "15.0" against a current "12.0" stays
                            // "15.0".
                            for (int i = (wndFirstRowIndex < 0 ? 0 : wndFirstRowIndex); i <= wndLastRowIndex && i < this.lastCDSMessage.items.length; i++) { // 仅更新可视范围
                                float nNei = 0;
                                if (getNumberic(mTmpCdsMsg.items[i].value) != null) {
                                    String strVal = getFmtString(mTmpCdsMsg.items[i].value);
                                    // 做max/min的最大最小取值
                                    if (!TextUtils.isEmpty(this.lastCDSMessage.items[i].realMax)) {
                                        try {
                                            final float min = Float.parseFloat(mTmpCdsMsg.items[i].realMax);
                                            nNei = Float.parseFloat(this.lastCDSMessage.items[i].realMax);
                                            if (min < nNei) {
                                                mTmpCdsMsg.items[i].realMax = String.format(Locale.US, strVal, nNei);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (!TextUtils.isEmpty(this.lastCDSMessage.items[i].realMin)) {
                                        try {
                                            final float min = Float.parseFloat(mTmpCdsMsg.items[i].realMin);
                                            nNei = Float.parseFloat(this.lastCDSMessage.items[i].realMin);
                                            if (min > nNei) {
                                                mTmpCdsMsg.items[i].realMin = String.format(Locale.US, strVal, nNei);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (!TextUtils.isEmpty(this.lastCDSMessage.items[i].max)) {
                                        try {
                                            final float min = Float.parseFloat(mTmpCdsMsg.items[i].max);
                                            nNei = Float.parseFloat(this.lastCDSMessage.items[i].max);
                                            if (min < nNei) {
                                                mTmpCdsMsg.items[i].max = String.format(Locale.US, strVal, nNei);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (!TextUtils.isEmpty(this.lastCDSMessage.items[i].min)) {
                                        try {
                                            final float min = Float.parseFloat(mTmpCdsMsg.items[i].min);
                                            nNei = Float.parseFloat(this.lastCDSMessage.items[i].min);
                                            if (min > nNei) {
                                                mTmpCdsMsg.items[i].min = String.format(Locale.US, strVal, nNei);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    // Non-numeric values build up a history of distinct texts. For
                                    // example, a stored "OPEN" followed by "CLOSED" gives
                                    // "OPEN|CLOSED". A text already contained in the stored string
                                    // is not appended again.
                                    String text = "";
                                    if (TextUtils.isEmpty(this.lastCDSMessage.items[i].text)) {
                                        text = mTmpCdsMsg.items[i].text;
                                    } else {
                                        try {
                                            text = this.lastCDSMessage.items[i].text;
                                            if (text.indexOf(mTmpCdsMsg.items[i].text) < 0) {
                                                text += "|";
                                                text += mTmpCdsMsg.items[i].text;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    mTmpCdsMsg.items[i].text = text;
                                }
                            }

                            // The merged scratch items are copied into the stored message, so
                            // later frames merge against these results.
                            this.lastCDSMessage.items = createAndCopyCdsItem(mTmpCdsMsg.items);
                        }
                        this.lastCDSMessage.hasReference = this.lastCDSMessage.hasReferenceReal || mIsCustomContainReference.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                lastActRowIndex.set(-1);
            }
            // A header focus of 0xFFFF is treated as row 0.
            int selectLastActRow = msg.getHeader().getFixedHeader().getFocusIndex() != 0xFFFF ? msg.getHeader().getFixedHeader().getFocusIndex() : 0;
            selectLastActRow = lastActRowIndex.get() > -1 ? lastActRowIndex.get() : selectLastActRow;

            if (decodeFinished) {
                // The window indices are updated only for fully decoded frames. A failed frame
                // leaves the last good window in the stored message.
                this.lastCDSMessage.winLeftIndex = cdsRangeFromIndex.get();
                this.lastCDSMessage.winRightIndex = cdsRangeToIndex.get();
            }

            // A copy is sent so that filling in custom values below does not change the stored
            // message's ref fields.
            final DiagnosticMessage.CDSMessage msgToFrontEnd = createAndCopyFromCdsMessage(this.lastCDSMessage);
            //参考值为空时以自定义参考信息代替
            if (msgToFrontEnd.items != null) {
                for (int i = 0; i < msgToFrontEnd.items.length; i++) {
                    if (TextUtils.isEmpty(msgToFrontEnd.items[i].ref) && mIsCustomContainReference.get()) {
                        msgToFrontEnd.items[i].ref = msgToFrontEnd.items[i].custom;
                    }
                }
            }

            //解析完成才推送给前端
            if (decodeFinished) {
                onNotification(msgToFrontEnd);
            }

            int selectedIndex;
            // A valid pending input is turned into the key to reply. ESC, or a pending delayed
            // exit, gives ESC. KEY_NONE and the negative command keys give KEY_NONE. Other keys
            // pass through. The input is then consumed so it applies only once.
            if (lastInput != null && lastInput.isValid()) {
                if (lastInput.getKey() == SharedMessage.KEY_ESC || delayExit) {
                    delayExit = false;
                    selectedIndex = SharedMessage.KEY_ESC;
                } else {
                    if (lastInput.getKey() == SharedMessage.KEY_NONE) {
                        selectedIndex = SharedMessage.KEY_NONE;
                    } else {
                        if (lastInput.getKey() < 0) {
                            selectedIndex = SharedMessage.KEY_NONE;
                        } else {
                            selectedIndex = lastInput.getKey();
                        }
                    }
                }
                lastInput.consume();
            }else {
                if (delayExit){
                    delayExit = false;
                    selectedIndex = SharedMessage.KEY_ESC;
                }else{
                    selectedIndex = SharedMessage.KEY_NONE;
                }
            }

            // On ESC the window and row count are cleared, so the next entry starts again with the
            // 150-row load.
            if (selectedIndex == SharedMessage.KEY_ESC) {
                cdsRangeFromIndex.set(0);
                cdsRangeToIndex.set(0);
                this.rowCount = 0;
            }
            MiscUtils.sleep(50);
            // The reply holds the selected key, the header's item index and the focus row. No
            // reply is sent when the selected key is 0x80.
            if (selectedIndex != 0x80) {
                int[] rep = {selectedIndex, msg.getHeader().getFixedHeader().getItemIndex(), selectLastActRow};
                DiagnoseUtils.getInstance().reply(rep);
            }
        }
    }

    /**
     * Returns null for text that is not a number, which callers use to tell numeric rows from text
     * rows. Integer.parseInt is tried after Float.parseFloat fails.
     */
    private Float getNumberic(String str) {
        Float ret = null;
        try {
            ret = Float.parseFloat(str);
        } catch (NumberFormatException e1) {
            try {
                ret = Integer.parseInt(str) * 1.0f; // int可转换
            } catch (NumberFormatException e) {
                e.printStackTrace(); // 不是纯数值
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Copies the message header fields one by one, and the items through createAndCopyCdsItem, so
     * the copy's item objects are separate from the original's.
     */
    private DiagnosticMessage.CDSMessage createAndCopyFromCdsMessage(final DiagnosticMessage.CDSMessage obj) {
        DiagnosticMessage.CDSMessage msgRet = new DiagnosticMessage.CDSMessage();
        msgRet.title = obj.title;
        msgRet.hasHelpBtn = obj.hasHelpBtn;
        msgRet.hasUserBtn1 = obj.hasUserBtn1;
        msgRet.hasUserBtn2 = obj.hasUserBtn2;
        msgRet.hasReference = obj.hasReference;
        msgRet.hasReferenceReal = obj.hasReferenceReal;
        msgRet.userBtn1Text = obj.userBtn1Text;
        msgRet.userBtn2Text = obj.userBtn2Text;
        msgRet.winLeftIndex = obj.winLeftIndex;
        msgRet.winRightIndex = obj.winRightIndex;
        msgRet.showRefBtn = obj.showRefBtn;
        msgRet.showMode = obj.showMode;

        msgRet.items = createAndCopyCdsItem(obj.items);

        return msgRet;
    }

    /**
     * Each item is a new object, but its string fields refer to the same strings as the original.
     * An input that is null or empty gives null.
     */
    private DiagnosticMessage.CDSMessage.CDSItem[] createAndCopyCdsItem(final DiagnosticMessage.CDSMessage.CDSItem[] param) {
        if (param != null && param.length > 0) {
            final DiagnosticMessage.CDSMessage.CDSItem[] itemObj = new DiagnosticMessage.CDSMessage.CDSItem[param.length];
            for (int i = 0; i < param.length; i++) {
                itemObj[i] = new DiagnosticMessage.CDSMessage.CDSItem();
                itemObj[i].id = param[i].id;
                itemObj[i].name = param[i].name;
                itemObj[i].value = param[i].value;
                itemObj[i].unit = param[i].unit;
                itemObj[i].help = param[i].help;
                itemObj[i].ref = param[i].ref;
                itemObj[i].min = param[i].min;
                itemObj[i].max = param[i].max;
                itemObj[i].realMin = param[i].realMin;
                itemObj[i].realMax = param[i].realMax;
                itemObj[i].refValue = param[i].refValue;
                itemObj[i].refMin = param[i].refMin;
                itemObj[i].refMax = param[i].refMax;
                itemObj[i].text = param[i].text;
                itemObj[i].custom = param[i].custom;
            }
            return itemObj;
        }
        return null;
    }

    /**
     * 加载自定义参考信息到当前数据流目录中
     */
    private void loadCustomReference() {
        // Custom info is applied only when custom reference mode is on, items exist and the map
        // has entries. The key is "name(unit)", for example "Speed(km/h)".
        if (!mIsCustomContainReference.get())
            return;
        if (lastCDSMessage.items == null || lastCDSMessage.items.length == 0)
            return;
        if (mMapReference.isEmpty()) {
            return;
        }
        for (int i = 0; i < lastCDSMessage.items.length; i++) {
            final DiagnosticMessage.CDSMessage.CDSItem item = lastCDSMessage.items[i];
            if (item != null) {
                final String nameUnit = item.name + "(" + item.unit + ")";
                if (mMapReference.containsKey(nameUnit)) {
                    String info = mMapReference.get(nameUnit);
                    lastCDSMessage.items[i].custom = info;
                }
            }
        }
    }

    /**
     * Builds a format with as many decimals as the input shows. For example, "3.14" gives "%.2f",
     * "42" gives "%.0f", and "5." gives "%.0f".
     */
    private String getFmtString(String strFloat) {
        int nPitPos = strFloat.indexOf('.');
        int nLenLeft = -1;
        if (nPitPos >= 0) {
            nLenLeft = strFloat.length() - nPitPos - 1;
        }
        String strFmt = String.format("%%.%df", (nLenLeft < 0 ? 0 : nLenLeft));
        return strFmt;
    }

    /**
     * Writes every item field to the debug log, with empty text for fields that are null.
     */
    public static void printLog(final DiagnosticMessage.CDSMessage.CDSItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append("name:");
        if (item.name != null) {
            sb.append(item.name);
        }
        sb.append(",value:");
        if (item.value != null) {
            sb.append(item.value);
        }
        sb.append(",min:");
        if (item.min != null) {
            sb.append(item.min);
        }
        sb.append(",max:");
        if (item.max != null) {
            sb.append(item.max);
        }
        sb.append(",realMin:");
        if (item.realMin != null) {
            sb.append(item.realMin);
        }
        sb.append(",realMax:");
        if (item.realMax != null) {
            sb.append(item.realMax);
        }
        sb.append(",refValue:");
        if (item.refValue != null) {
            sb.append(item.refValue);
        }
        sb.append(",refMin:");
        if (item.refMin != null) {
            sb.append(item.refMin);
        }
        sb.append(",refMax:");
        if (item.refMax != null) {
            sb.append(item.refMax);
        }
        sb.append(",ref:");
        if (item.ref != null) {
            sb.append(item.ref);
        }

        Log.d("XXXXXXXXXXXXX", sb.toString());
    }
}
