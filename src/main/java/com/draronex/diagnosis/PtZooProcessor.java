/*
 * Serves the page that asks the app to run a web request for the diagnosis side and answers with
 * the result. Flag 10 reads four C-strings for a fault-code description query and replies with the
 * response text framed by setDavmBody. Flag 1 reads vin, algorithm number, seed bytes, random
 * number and check code for a pin request and replies with a status byte, followed by the pin on
 * success. Any other flag unlocks with KEY_ESC. Every reply goes through sendMsgToDiagnosis, which
 * overwrites the body of the incoming message, marks it KEY_OK and writes it out. The
 * IRunnerMessageNotifier methods forward ready messages to the diagnosis side or front end.
 */
package com.draronex.diagnosis;

import android.os.Build;
import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.draronex.appcore.zoo.IRunnerMessageNotifier;
import com.draronex.clouds.HttpRequestUtils;
import com.draronex.common.ByteUtils;
import com.draronex.common.Constants;
import com.draronex.common.HttpConnectUtil;
import com.draronex.msg.DiagnosisMessage;
import com.draronex.msg.MessageUtils;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;
import com.ralmezo.platform.DiagnoseUtils;
import com.ralmezo.platform.SharedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PtZooProcessor extends DiagnosisProcessor implements IRunnerMessageNotifier {
    private SharedMessage lastSharedMessage;

    private String TAG = "PtZooProcessor";
    protected PtZooProcessor(int ptType) {
        super(ptType);
    }

    @Override
    protected void onEnter(int lastPtType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onExit(int ptType) {
        lastSharedMessage = null;
    }

    @Override
    protected void onProcess(SharedMessage message) {
        LogUtil.e(TAG,"PtZooProcessor onProcess = " + message.getHeader().getFixedHeader().getFlag());
        // Kept for onUserInput and processZooInput. The HTTP callbacks instead capture the message
        // argument, so a later page does not change which message their reply is built on.
        this.lastSharedMessage = message;
        if (message != null) {
            //  标志字，1：获取种子；10：查询DTC故障码描述
            BleConnector.getInstance().debugLog("APPLog","PT_ZOO flag =  -》" + message.getHeader().getFixedHeader().getFlag());
            if (message.getHeader().getFixedHeader().getFlag() == 10) {
                // The four body strings are read in order: serviceName, invoke, content,
                // contentType. Each is passed unchanged as a request parameter.
                Map<String, Object> params = new HashMap<>();
                ByteUtils.Finder finder = new ByteUtils.Finder();
                finder.setSource(message.getBody(), message.getBodyIndex());
                String serviceName = finder.nextCString("UTF-8");
                params.put("serviceName", serviceName);

                String invoke = finder.nextCString("UTF-8");
                params.put("invoke", invoke);

                String content = finder.nextCString("UTF-8");
                params.put("content", content);

                String contentType = finder.nextCString("UTF-8");
                params.put("contentType", contentType);
                LogUtil.e(TAG,"PtZooProcessor" + " serviceName = " + serviceName
                        + ";invoke = " + invoke + ";content = " + content + ";contentType = " + contentType);

                BleConnector.getInstance().debugLog("APPLog","全系统查询故障码描述 参数-》" + new Gson().toJson(params));

                HttpRequestUtils.getPTZooHttpInfo(Constants.getDTCInfo, params, new HttpConnectUtil.onHttpResultCallback() {
                    @Override
                    public void onSuccess(String response, int tag) {
                        BleConnector.getInstance().debugLog("APPLog","全系统查询故障码描述 结果 -》" + response);
                        // A null or empty success response sends no reply at all.
                        if (!StringUtils.isNull(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                LogUtil.d(TAG, "JSON-->" + jsonObject);
                                int code = jsonObject.getInt("code");
                                // The whole response string, not just the code, is packed into the
                                // reply by setDavmBody. If the response is unparsable or lacks
                                // "code", it is sent back with code 1.
                                ReplyDiagnose(code, response,message);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ReplyDiagnose(1, response, message);
                            }
                        }
                    }

                    @Override
                    public void onError(String response, int tag) {
                        BleConnector.getInstance().debugLog("APPLog","全系统查询故障码描述 结果 接口返回失败 -》" + response);
                        // A failed request replies with code 1 and whatever text the error
                        // callback passed.
                        ReplyDiagnose(1,response,message);
                    }
                });
            } else if (message.getHeader().getFixedHeader().getFlag() == 1) {
                /*
                 * 1：获取种子时主程序发过来的参数
                 * 1、vin
                 * 2、algNo  加密算法号
                 * 3、seed   种子
                 * 4、rand  随机数
                 * 5、checkCode
                 */
                Map<String, Object> getPinParams = new HashMap<>();
                ByteUtils.Finder finder = new ByteUtils.Finder();
                finder.setSource(message.getBody(), message.getBodyIndex());
                String vin = finder.nextCString("UTF-8");
                getPinParams.put("vin", vin);
                // The algorithm number and random number are each read as a short and sent as
                // decimal strings.
                int algNo = (int) finder.nextShort();
                getPinParams.put("algNo", String.valueOf(algNo));
                byte[] seed = finder.nextArray();
                // java.util.Base64 needs API 26 (Android O). Below that, and also when the seed is
                // null or empty, the seed is sent as an empty string.
                String seedBase64 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? seed!= null && seed.length > 0 ? Base64.getEncoder().encodeToString(seed) : "" : "";
                getPinParams.put("seed", seedBase64);
                int rand = (int) finder.nextShort();
                getPinParams.put("RandomCode", String.valueOf(rand));
                String checkCode = finder.nextCString("UTF-8");
                // An empty or null check code is sent as "-1".
                getPinParams.put("checkCode", StringUtils.isNull(checkCode) ? "-1": checkCode);
                BleConnector.getInstance().debugLog("APPLog","保养获取校验码 参数-》" + new Gson().toJson(getPinParams));
                HttpRequestUtils.getPTZooHttpInfo(Constants.getPinCode, getPinParams, new HttpConnectUtil.onHttpResultCallback() {
                    @Override
                    public void onSuccess(String response, int tag) {
                        if (!StringUtils.isNull(response)) {
                            BleConnector.getInstance().debugLog("APPLog","保养获取校验码 结果-》" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                // Reply status bytes are 0 for success followed by the pin, 0x03
                                // for a failed request, and 0x04 for a positive server code, an
                                // empty pin or an unparsable response.
                                if (code > 0) {
                                    //失败，发送错误code
                                    byte flag = 0x04;
                                    byte[] sendBytes = new byte[1];
                                    sendBytes[0] = flag;
                                    sendMsgToDiagnosis(sendBytes, message);
                                } else {
                                    String pin = jsonObject.getString("data");
                                    if (!StringUtils.isNull(pin)) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            // The pin is Base64-decoded and passed through
                                            // ByteUtils.convertCBinary. The reply is one zero
                                            // status byte followed by those bytes, so a 3-byte
                                            // result gives a 4-byte body.
                                            byte[] pinBytes = ByteUtils.convertCBinary(Base64.getDecoder().decode(pin.trim()));
                                            byte flag = 0;
                                            byte[] sendBytes = new byte[pinBytes.length + 1];
                                            sendBytes[0] = flag;
                                            System.arraycopy(pinBytes, 0, sendBytes, 1, pinBytes.length);
                                            //成功
                                            sendMsgToDiagnosis(sendBytes, message);
                                        }
                                    } else {
                                        //失败，发送错误code
                                        byte flag = 0x04;
                                        byte[] sendBytes = new byte[1];
                                        sendBytes[0] = flag;
                                        sendMsgToDiagnosis(sendBytes, message);
                                    }
                                }
                            } catch (Exception e) {
                                // A response that is not JSON or lacks "code" or "data" ends here
                                // with status 0x04.
                                e.printStackTrace();
                                byte[] sendBytes = new byte[1];
                                sendBytes[0] = 0x04;
                                sendMsgToDiagnosis(sendBytes, message);
                            }
                        }
                    }

                    @Override
                    public void onError(String response, int tag) {
                        //请求失败
                        byte flag = 0x03;
                        byte[] sendBytes = new byte[1];
                        sendBytes[0] = flag;
                        sendMsgToDiagnosis(sendBytes, message);
                    }
                });
            } else {
                // For any flag other than 1 or 10, the page is released with KEY_ESC and no reply
                // body is built.
                DiagnoseUtils.getInstance().shareUnlock(SharedMessage.KEY_ESC);
            }

        }
    }

    /**
     * Frames the code and text with setDavmBody and sends them on the given message.
     */
    private void ReplyDiagnose(int code, String data,SharedMessage message) {
        byte[] array = setDavmBody(code, data);
        sendMsgToDiagnosis(array, message);
    }

    /**
     * Replaces the body of the given message, sets its selected index to KEY_OK and serialises its
     * header and body into the buffer from DiagnoseUtils. The diagnosis side therefore sees each
     * reply, including failures, as confirmed; the status lives in the body.
     */
    private void sendMsgToDiagnosis(byte[] needSendMsgBytes,SharedMessage message) {
        ByteBuf byteBuf = DiagnoseUtils.getInstance().getByteBuf();
        message.setBody(needSendMsgBytes);
        // 置OK
        message.getHeader().getFixedHeader().setSelectedIndex(SharedMessage.KEY_OK);
        message.writeBuffer(byteBuf);
        byte[] sendBytes = ByteBufUtil.getBytes(byteBuf);
        DiagnoseUtils.getInstance().reply(sendBytes);
    }

    /**
     * Layout: two bytes of code in big-endian order, the text and a zero byte, then the same text
     * and a zero byte again. For example, code 1 with "ab" gives 00 01 'a' 'b' 00 'a' 'b' 00,
     * which is 2 + (2 + 1) * 2 = 8 bytes. Empty or null text gives 4 bytes: the code and two
     * zeros.
     */
    private byte[] setDavmBody(int code, String errorDescription) {
        byte[] errorDescriptionChinese = null;
        byte[] errorDescriptionEnglish = null;
        if (TextUtils.isEmpty(errorDescription)) {
            errorDescription = "";
        }
        try {
            errorDescriptionChinese = errorDescription.getBytes("UTF-8");
            errorDescriptionEnglish = errorDescription.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Both copies come from the same string and so have equal length; this is why the text
        // length plus one terminator is doubled.
        byte[] array = new byte[2 + ((errorDescriptionChinese == null ? 0 : errorDescriptionChinese.length) + 1) * 2];
        // Only the low 16 bits of code are kept; 0x12345 would be written as 23 45.
        array[0] = (byte) ((code & 0xFF00) >> 8);
        array[1] = (byte) (code & 0x00FF);
        // Reached only if UTF-8 encoding fails; the two zero bytes stand for two empty strings.
        if (errorDescriptionChinese == null) {
            array[2] = 0x00;
            array[3] = 0x00;
        } else {
            //中文描述
            System.arraycopy(errorDescriptionChinese, 0, array, 2, errorDescriptionChinese.length);
            //中文结束符
            array[2 + errorDescriptionChinese.length] = 0x00;
            //英文描述
            System.arraycopy(errorDescriptionEnglish, 0, array, 2 + errorDescriptionChinese.length + 1, errorDescriptionEnglish.length);
            //英文结束符
            array[2 + errorDescriptionChinese.length + 1 + errorDescriptionEnglish.length] = 0x00;
        }
        return array;
    }

    @Override
    protected void onProcessDummy(SharedMessage dummy) {
        onProcess(dummy);
    }

    @Override
    protected boolean onUserInput(UserInput input) {
        LogUtil.e(TAG,"onUserInput = " + input.getKey());
        // KEY_ESC is recorded on the last message and releases the page; any other key goes to
        // processZooInput. Either way the method reports the input as handled.
        if (input.getKey() == SharedMessage.KEY_ESC) {
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(SharedMessage.KEY_ESC);
            DiagnoseUtils.getInstance().shareUnlock(SharedMessage.KEY_ESC);
        } else {
            processZooInput(input.getKey(), input.getParameters());
        }
        return true;
    }

    /**
     * Only key 0x11 with at least one parameter does anything: it clears the last message body and
     * sends nothing. Any other input returns false, and onUserInput ignores the result.
     */
    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    private boolean processZooInput(int key, String[] parameters) {
        if (parameters == null || parameters.length == 0) return false;
        switch (key) {
            case 0x11: {
                lastSharedMessage.setBody(null);
            }
            break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void sendMessageToDAVM(SharedMessage sharedMessage) {
        ByteBuf byteBuf = DiagnoseUtils.getInstance().getByteBuf();
        sharedMessage.writeBuffer(byteBuf);
        byte[] sendBytes = ByteBufUtil.getBytes(byteBuf);
        DiagnoseUtils.getInstance().reply(sendBytes);
    }

    @Override
    public void sendMessageToFrontEnd(String body, int messageType) {
        DiagnosisMessage msg=(DiagnosisMessage) MessageUtils.getInstance().getMessage();
        AppMessage appMessage = new AppMessage();
        appMessage.setBody(body);
        appMessage.setCode(messageType);
        if (msg != null){
            msg.setResultNoClose(appMessage);
        }
    }
}
