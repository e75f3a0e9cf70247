/*
 * Handles device control requests in which the first body byte picks the action: 9 resolves a
 * VIN-matching parser file from the server and downloads it, 8 looks up descriptions for reported
 * fault codes, and 10 records an erase-codes result. Each run reads the body with a
 * ByteUtils.Finder and stores its results on the shared DiagnosisMessage from MessageUtils. It
 * then writes the message, as changed by the branch, back to the device through DiagnoseUtils.
 * Exceptions inside the switch are caught and printed, so the reply is still sent. Types other
 * than 8, 9 and 10 go back unchanged.
 */
package com.draronex.diagnosis;

import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.draronex.ad10.R;
import com.draronex.clouds.HttpMessage.DTCInfo;
import com.draronex.clouds.HttpMessage.GrantFile;
import com.draronex.clouds.HttpMessage.RequestFaultCode;
import com.draronex.clouds.HttpMessage.RequestVinMatch;
import com.draronex.clouds.HttpMessage.ResultVinMatch;
import com.draronex.clouds.HttpRequestUtils;
import com.draronex.common.ByteUtils;
import com.draronex.common.ContextHolder;
import com.draronex.model.BaseModel;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PtCtrlProcessor extends DiagnosisProcessor {
    private static final String TAG = "PtCtrlProcessor";
    protected PtCtrlProcessor(int componentType) {
        super(componentType);
    }
    /**
     * Fetched again from MessageUtils at the start of each onProcess call, and used only within
     * that call.
     */
    private DiagnosisMessage diagnosis = null;

    @Override
    protected void onEnter(int componentType) {
    }

    @Override
    protected void onExit(int componentType) {
    }

    @Override
    protected void onProcess(SharedMessage msg) {
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(msg.getBody(), msg.getBodyIndex());
        diagnosis = MessageUtils.getInstance().getMessage();

        try {
            // The type byte selects the branch below; the byte after it is consumed and ignored so
            // the cursor lines up with the payload.
            byte type = finder.nextByte();
            finder.nextByte();
            switch (type) {
                case 9://VIN码识别配置解析程序
                    LogUtil.e(TAG,"----9");
                    // The array field ahead of the string is consumed and not used; the C-string
                    // after it is the optional JSON pre-data.
                    finder.nextArray();
                    String fp = finder.nextCString("utf-8");
                    LogUtil.d(TAG, "ptCtrl--->" + fp);

                    RequestVinMatch requestVinMatch = new RequestVinMatch();
                    requestVinMatch.vin = diagnosis.getVin();
                    requestVinMatch.model_id = diagnosis.getModel_id();
                    // An empty string leaves pre_data unset. Non-JSON text makes the JSONObject
                    // constructor throw, which jumps to the catch and sends the message back with
                    // its original body and selected index, because both are only reset further
                    // down. Example: {"a":1} is sent with a system key set to ENG added.
                    if(!TextUtils.isEmpty(fp)){
                        JSONObject nObject = new JSONObject(fp);
                        nObject.put("system", "ENG");
                        requestVinMatch.pre_data = nObject.toString();
                    }

                    BleConnector.getInstance()
                                .debugLog("APPLog",
                                        " 获取服务器VIN码识别配置解析程序 参数 -》" + new Gson()
                                                .toJson(requestVinMatch.getParameter()));
                    // A null result is replaced with an empty BaseModel so the logging and the
                    // code check below can run.
                    BaseModel baseVin = HttpRequestUtils.vinMatch(requestVinMatch);

                    if (baseVin == null) {
                        baseVin = new BaseModel();
                    }
                    BleConnector.getInstance().debugLog("APPLog","获取服务器VIN码识别配置解析程序 结果 -》" + new Gson().toJson(baseVin));
                    LogUtil.e(TAG,"baseModel VIN码识别配置解析程序 -> " + new Gson().toJson(baseVin));
                    // Reply defaults are selected index 0 and a one-byte body holding 0; they stay
                    // unless the grant download below succeeds.
                    byte[] temp = new byte[]{(byte) 0};
                    msg.getHeader().getFixedHeader().setSelectedIndex(0);
                    if(baseVin != null && baseVin.code == 0){
                        String filename = ((ResultVinMatch) baseVin.data).filename;
                        // Only the part after the first comma is used for the grant request, e.g.
                        // "a.bin,b.bin" becomes "b.bin"; a name without a comma is used whole.
                        if(filename.contains(",")){
                            filename = filename.substring(filename.indexOf(",")+1);
                        }

                        BleConnector.getInstance().debugLog("APPLog","ptctr fileParams -》"+filename+"; "+ ((ResultVinMatch) baseVin.data).filename);
                        // 授权诊断执行文件
                        BaseModel baseGrant = HttpRequestUtils.grantfile(diagnosis.getFolder(), filename);
                        BleConnector.getInstance().debugLog("APPLog","开始执行 授权诊断执行文件 配置 -》" + new Gson().toJson(baseGrant));
                        LogUtil.e(TAG,"baseGrant 授权诊断执行文件 -> " + new Gson().toJson(baseGrant));
                        // A null baseGrant is skipped here, so the reply still goes out with the
                        // default zero-byte body.
                        if (baseGrant != null && baseGrant.code == 0) {
                            // 下载授权诊断执行文件
                            boolean isSuccess = diagnosis.DowGrantFile(
                                    (GrantFile[]) baseGrant.data,
                                    diagnosis.getExecutePath());
                            if (!isSuccess) {
                                LogUtil.e(TAG, "ptCtrl--->File download failed:" + new Gson().toJson(baseGrant.data));

                                BleConnector.getInstance().debugLog("APPLog","ptCtrl--->File download failed -》" + new Gson().toJson(baseGrant.data));
                            } else {
                                // The full server filename, comma part included, is what gets
                                // stored and sent back, not the trimmed name used for the grant
                                // request.
                                filename = ((ResultVinMatch) baseVin.data).filename;
                                diagnosis.setCtrl9File(filename);
                                final byte[] bytes = filename.getBytes(StandardCharsets.UTF_8);
                                // The body becomes the UTF-8 bytes plus a trailing 0 terminator,
                                // e.g. "ab" gives 61 62 00, and selected index 1 marks success in
                                // the reply header.
                                temp = new byte[bytes.length + 1];
                                System.arraycopy(bytes, 0, temp, 0, bytes.length);
                                temp[bytes.length] = 0;
                                msg.getHeader().getFixedHeader().setSelectedIndex(1);
                            }
                        }
                    }
                    msg.setBody(temp);
                    break;
                case 8://故障码
                    LogUtil.e(TAG,"----8,");
                    finder.nextArray();

                    // Model 1 carries one fault-code string resolved in a single request; any
                    // other value is followed by a count byte and a code/id string pair per fault.
                    byte model = finder.nextByte();
                    LogUtil.e(TAG,"----8,model=" + model);
                    String ecu = finder.nextCString("utf-8");
                    RequestFaultCode code = new RequestFaultCode();
                    code.ecu = ecu;
                    code.model = model;
                    // Concatenating with an empty string turns the folder value into its string
                    // form.
                    code.folder = diagnosis.getFolder() + "";
                    if (model == 1) {
                        String fc = finder.nextCString("utf-8");
                        LogUtil.e(TAG,"----8,"+fc);
                        code.dtc_value = fc;

                        DTCInfo[] dtcInfos;
                        BleConnector.getInstance()
                                .debugLog("APPLog",
                                            "model = 1查询故障码参数 =》 " + new Gson().toJson(code
                                                .getParameter()));
                        // A null return would throw on the code check and end in the catch without
                        // storing any DTC infos.
                        BaseModel baseModel = HttpRequestUtils.getdtc(code);

                        // Server entries are used only when the call succeeds with at least one
                        // entry; otherwise entries are built locally with the generic fault-code
                        // text.
                        if (baseModel.code == 0 && baseModel.data != null && ((DTCInfo[]) baseModel.data).length > 0) {
                            dtcInfos = (DTCInfo[]) baseModel.data;
                            diagnosis.setDTCInfos(dtcInfos);
                        }else{
                            // Example: "P0101;P0102" yields two entries with those codes.
                            // String.split drops trailing empty parts, so "P0101;" yields one
                            // entry, and a lone ";" yields none, in which case setDTCInfos is not
                            // called.
                            if(!TextUtils.isEmpty(code.dtc_value) && code.dtc_value.contains(";")) {
                                String[] dtcVals = code.dtc_value.split(";");
                                if(dtcVals != null && dtcVals.length > 0 ){
                                    dtcInfos = new DTCInfo[dtcVals.length];
                                    for (int i = 0; i < dtcVals.length; i++) {
                                        dtcInfos[i] = new DTCInfo();
                                        dtcInfos[i].desc = ContextHolder.getContext().getResources().getString(R.string.txt_fault_code);
                                        dtcInfos[i].dtc_code = dtcVals[i];
                                    }
                                    diagnosis.setDTCInfos(dtcInfos);
                                }
                            }else{
                                // Without a semicolon, the whole value, possibly empty or null,
                                // becomes a single entry.
                                dtcInfos = new DTCInfo[]{new DTCInfo()};
                                dtcInfos[0].dtc_code = code.dtc_value;
                                dtcInfos[0].desc = ContextHolder.getContext().getResources().getString(R.string.txt_fault_code);
                                diagnosis.setDTCInfos(dtcInfos);
                            }
                        }

                    } else {
                        // The count is a signed byte, so only 0 to 127 gives an array; a byte of
                        // 0x80 or above reads as negative, the allocation throws, and the catch
                        // leaves the DTC infos unset.
                        byte fcCount = finder.nextByte();
                        DTCInfo[] dtcInfos = new DTCInfo[fcCount];
                        for (int i = 0; i < fcCount; i++) {
                            String fc = finder.nextCString("utf-8");
                            String dtcid = finder.nextCString("utf-8");
                            List<String> idList = new ArrayList();
                            String tmpDsrcId = "";
                            if (dtcid.startsWith("ID")) {
                                // For ID-style text, the lookbehind regex collects each run after
                                // an opening parenthesis up to the next closing one: "ID(12)(34)"
                                // gives 12 and 34 and a query of "12;34;". Plain text is queried
                                // as itself plus a semicolon.
                                Pattern p = Pattern.compile(
                                        "(?<=\\()[^\\)]+");
                                Matcher m = p.matcher(dtcid);
                                while (m.find()) {
                                    idList.add(m.group());
                                    tmpDsrcId += (m.group() + ";");
                                }
                            } else {
                                tmpDsrcId += (dtcid + ";");
                            }

                            dtcInfos[i] = new DTCInfo();
                            dtcInfos[i].dtc_code = fc;

                            BaseModel baseModel;
                            // The one request object is reused, so each iteration overwrites
                            // dtc_value before its own query.
                            code.dtc_value = tmpDsrcId;
                            BleConnector.getInstance()
                                        .debugLog("APPLog",
                                                    "model != 1查询故障码参数 =》 " + new Gson()
                                                        .toJson(code.getParameter()));
                            baseModel = HttpRequestUtils.getdtc(code);

                            if (baseModel.code == 0 && baseModel.data != null && ((DTCInfo[]) baseModel.data).length > 0) {
                                // Plain codes take the description and help of the first returned
                                // entry only.
                                if (!dtcid.startsWith("ID")) {
                                    dtcInfos[i].desc = ((DTCInfo[]) baseModel.data)[0].desc;
                                    dtcInfos[i].dtc_help = ((DTCInfo[]) baseModel.data)[0].dtc_help;
                                } else {
                                    // Each returned dtc_id found in the raw text is replaced by
                                    // its description, then ID markers, parentheses and semicolons
                                    // are stripped, so "ID(12)" with 12 mapped to Sensor becomes
                                    // "Sensor".
                                    for (int idListx = 0; idListx < ((DTCInfo[]) baseModel.data).length; idListx++) {
                                        if (dtcid.contains(((DTCInfo[]) baseModel.data)[idListx].dtc_id)) {
                                            dtcid = dtcid.replace(
                                                    ((DTCInfo[]) baseModel.data)[idListx].dtc_id,
                                                    ((DTCInfo[]) baseModel.data)[idListx].desc);
                                        }
                                    }

                                    if (!StringUtils.isNull(dtcid)) {
                                        dtcid = dtcid.replace("ID", "")
                                                .replace("(", "")
                                                .replace(")", "")
                                                .replace(";", "");
                                    }
                                    dtcInfos[i].desc = dtcid;
                                }
                            } else {
                                // Failed or empty lookups leave dtc_help unset for that code.
                                dtcInfos[i].desc = "fault code not defined!";
                            }
                        }
                        // Stored only after every code is processed, so an exception inside the
                        // loop discards the whole batch.
                        diagnosis.setDTCInfos(dtcInfos);
                    }
                    break;
                case 10:// 清码结果

                    finder.nextArray();
                    byte result = finder.nextByte();

                    LogUtil.e(TAG,"----10:"+result);
                    // Only a byte of exactly 1 counts as a successful erase; any other value
                    // records false.
                    diagnosis.setCleanCodeResult(result == (byte) 1);
                    BleConnector.getInstance().debugLog("APPLog","清码结果 -》" + (result == (byte) 1));
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        // Runs after every branch and after a caught exception, serialising the header and body as
        // they now stand; cases 8 and 10 do not change them, so the device gets its message back
        // as sent.
        ByteBuf buffer = DiagnoseUtils.getInstance().getByteBuf();
        msg.writeBuffer(buffer);
        byte[] bytes = ByteBufUtil.getBytes(buffer);
        DiagnoseUtils.getInstance().reply(bytes);
    }

    @Override
    protected void onProcessDummy(SharedMessage msg) {
        // Dummy messages go through the same parsing and reply path.
        onProcess(msg);
    }

    @Override
    protected boolean onUserInput(DiagnosisProcessor.UserInput input) {
        // Always false: this processor handles no user input.
        return false;
    }
}
