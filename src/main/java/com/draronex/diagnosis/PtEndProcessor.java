/*
 * Builds the end-of-diagnosis result for the app when the device signals the end. The payload
 * depends on the scan type stored on DiagnosisMessage: type 6 attaches the DTC infos collected
 * earlier, and only when there is at least one; type 7 attaches the erase result; other types
 * attach nothing. The EndMessage is sent as Gson JSON with code 14 through setResult. Nothing is
 * replied to the device, and a null DiagnosisMessage ends the call after a log line.
 */
package com.draronex.diagnosis;

import android.util.Log;

import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.ralmezo.platform.SharedMessage;

public class PtEndProcessor extends DiagnosisProcessor {
    private static final String TAG = "PtEndProcessor";
    protected PtEndProcessor(int componentType) {
        super(componentType);
    }

    @Override
    protected void onEnter(int componentType) {
    }

    @Override
    protected void onExit(int componentType) {
    }

    @Override
    protected void onProcess(SharedMessage msg) {
        Log.d(TAG,"诊断退出");
        DiagnosisMessage diagnosis = MessageUtils.getInstance().getMessage();
        if(diagnosis == null){
            Log.e("TAG","消息异常");
            return;
        }

        /** 拼接数据 */
        AppMessage message = new AppMessage();
        EndMessage entity = new EndMessage();
        entity.errorCode = 0;
        // A literal text, not a resource lookup; errorCode stays 0 for every scan type.
        entity.errorText = "R.text.DIAGNOSEEND";

        switch (diagnosis.getScanType()) {
            case 6: // 读码
                if(diagnosis.getDTCInfos() != null && diagnosis.getDTCInfos().length > 0){
                    entity.data = diagnosis.getDTCInfos();
                    BleConnector.getInstance().debugLog("APPLog","返回前端 执行私有协议读码结果 -》" + new Gson().toJson(diagnosis.getDTCInfos()));
                }
                break;
            case 7: // 清码
                entity.data = diagnosis.isCleanCodeResult();
                BleConnector.getInstance().debugLog("APPLog","返回前端 执行清码读码结果 -》" + new Gson().toJson(diagnosis.isCleanCodeResult()));
                break;
            default:
                break;
        }

        message.setBody(new Gson().toJson(entity));
        message.setCode(14);
        LogUtil.e(TAG,new Gson().toJson(message));
        diagnosis.setResult(message);
    }

    @Override
    protected void onProcessDummy(SharedMessage msg) {
        onProcess(msg);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        return false;
    }
}
