/*
 * Hosts a JS-bridge web page, giving it a launch parameter, relaying its HTTP requests, analytics
 * events and log lines, and serving its file-upload prompts from the camera, the video recorder or
 * the gallery. onCreate reads "parameter" and "url" from the launching intent, loads the page,
 * then registers the bridge handlers and the chrome client. A WCB_CommonAPI request stores its
 * bridge callback under an incremented sequence number, which is passed to HttpConnectUtil as the
 * tag. onSuccess or onError later removes that callback and answers the page with a BaseModel
 * serialized by Gson. File choosing runs from onShowFileChooser through takePhoto to
 * onActivityResult, with the pending upload callback and the target path kept in fields between
 * those calls.
 */
package com.draronex.ad10;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaeger.library.StatusBarUtil;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.databinding.ActivityNoTencentX5WebviewLayoutBinding;
import com.draronex.common.Constants;
import com.draronex.common.ContextHolder;
import com.draronex.common.HttpConnectUtil;
import com.draronex.common.Utils;
import com.draronex.model.BaseModel;
import com.draronex.utils.FileUtil;
import com.draronex.utils.LogUtil;
import com.draronex.utils.SoftKeyBoardListener;
import com.draronex.utils.StringUtils;
import com.draronex.utils.UMManager;
import com.xuexiang.xui.XUI;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The activity passes itself as the HttpResultCallback on every request, so each response comes
 * back to onSuccess or onError here.
 */
public class WebViewActivity extends AppCompatActivity implements HttpConnectUtil.HttpResultCallback {

    private ActivityNoTencentX5WebviewLayoutBinding binding;
    private String TAG = "WebViewActivity";
    /**
     * Last tag handed out; it is incremented before use, so the first request gets tag 1.
     */
    private int sequence = 0;
    private HttpConnectUtil httpConnectUtil = new HttpConnectUtil();
    /**
     * Bridge callbacks still waiting for an HTTP answer, keyed by request tag; OnlineHttpRequest
     * adds an entry and the result methods remove it.
     */
    private HashMap<Integer, CallBackFunction> callBacks = new HashMap<>();

    /**
     * Intent extra returned unchanged to the page by getParameter; it is null when the launcher
     * did not set it.
     */
    private String parameter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and before inflation so that the inflated
        // views use it.
        XUI.initTheme(this);
        super.onCreate(savedInstanceState);
        binding = ActivityNoTencentX5WebviewLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        StatusBarUtil.setColor(this, 0XFFFFFFFF, 0);
        StatusBarUtil.setLightMode(this);
        Intent intent = getIntent();
        parameter = intent.getStringExtra("parameter");
        String url = intent.getStringExtra("url");
        // Page messages sent without a handler name go to this default handler.
        binding.myWebView.setDefaultHandler(new DefaultHandler());
        binding.myWebView.loadUrl(url);
        initWebFunc();
        initInput();
        webViewChooseImg();
    }

    private void initInput() {
        // The listener only logs the keyboard height; no layout change depends on it.
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                LogUtil.e("HH","keyBoardShow -->"+"弹出 "+height);
            }
            @Override
            public void keyBoardHide(int height) {
                LogUtil.e("HH","keyBoardHide -->"+"隐藏 "+height);
            }
        });
    }

    /**
     * Page callback saved by onShowFileChooser and answered by chooseAbove; it is set to null once
     * answered.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Single-Uri upload callback answered by chooseBelow.
     */
    private ValueCallback<Uri> mUploadMessage;

    private void webViewChooseImg(){
        binding.myWebView.setWebChromeClient(new WebChromeClient(){
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                mUploadCallbackAboveL = filePathCallback;
                String type="";
                // Gallery is the default and is kept whenever the joined type mentions neither
                // image nor video.
                int chooseType = 3;//1拍照，2视频，3相册
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    String[] acceptType = fileChooserParams.getAcceptTypes();
                    StringBuilder sb=new StringBuilder();
                    if(acceptType.length>0){
                        for (String xType: acceptType) {
                            LogUtil.e("HTL","TYPE = "+xType);
                            sb.append(xType).append(';');
                        }
                    }
                    if(sb.length()>0){
                        String s = sb.toString();
                        // Drops the trailing ';' left by the loop.
                        type=s.substring(0,s.length()-1);
                    } else {
                        type="*/*";
                    }
                    LogUtil.e("HTL","TYPE =end > "+type);

                    BleConnector.getInstance().debugLog("APPLog","选择类型 "+acceptType+";chooseType = "+chooseType);
                    if(!StringUtils.isNull(type)){
                        // Image is tested before video, so a mixed accept list always opens the
                        // camera.
                        if(type.contains("image")){
                            chooseType = 1;
                        } else if(type.contains("video")){
                            chooseType = 2;
                        }
                    }
                }
                takePhoto(chooseType);
                // Returning true tells the WebView that the app will deliver the result through
                // filePathCallback.
                return true;

            }

        });
    }

    /**
     * 处理版本低的拍照逻辑
     * @param code
     * @param data
     */
    public void chooseBelow(int code,Intent data){
        // On success, a gallery pick supplies its URI in data. With no data, the camera's file URI
        // is sent instead. Any other result code sends null, which cancels the page's upload.
        if (RESULT_OK == code) {
            //更新相册
            updatePhotos();
            if (data != null) {
                // 如果是直接从相册获取
                Uri result = data.getData();
                if(result != null){
                    mUploadMessage.onReceiveValue(result);
                } else {
                    mUploadMessage.onReceiveValue(null);
                }
            } else {
                // 如果是拍照的图片
                mUploadMessage.onReceiveValue(imageUri);
            }
        } else {
            mUploadMessage.onReceiveValue(null);
        }
        // Cleared so that a later chooser does not reuse a callback already answered.
        mUploadMessage = null;
    }

    /**
     * 处理版本高的拍照逻辑
     * @param code
     * @param data
     */
    public void chooseAbove(int code,Intent data,int requestCode) {
        LogUtil.e("Base","调用方法  chooseAbove   "+data+";resultCode = "+code);
        if (RESULT_OK == code) {
            // Request code 1 is the camera launch in takePhoto. A thumbnail bitmap in the "data"
            // extra, if present, is saved over the camera path before the file URI is returned.
            if(requestCode==1){
                Bitmap bitmap = data == null ? null : (Bitmap)data.getParcelableExtra("data");
                if(bitmap!=null){
                    FileUtil.getInstance().saveCapturePictrue(cameraFielPath,bitmap);
                }
                updatePhotos();
                Uri uri= imageUri;
                mUploadCallbackAboveL.onReceiveValue(new Uri[]{uri});
                return;
            } else {
                // Gallery (2) and video (3) results carry their URI in data. When no data comes
                // back, the prepared imageUri is sent instead.
                if(data!=null){
                    Uri result = data.getData();
                    if(result != null){
                        Uri[] results = new Uri[]{result};
                        for(int i = 0; i < 1; i++){
                            LogUtil.e("Base","系统里取到的图片："+results[i].toString());
                        }
                        mUploadCallbackAboveL.onReceiveValue(results);
                    } else {
                        mUploadCallbackAboveL.onReceiveValue(null);
                    }
                } else {//自己命名的
                    LogUtil.e("Base","自己命名的图片："+imageUri.toString());
                    mUploadCallbackAboveL.onReceiveValue(new Uri[]{imageUri});
                }
            }
        } else {
            // A cancelled or failed activity answers null, so the page sees the upload aborted.
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL = null;
    }
    /**
     * 照相之后更新相册
     */
    private void updatePhotos() {
        // 通知相册更新
        try {
            // Adds the capture file to the MediaStore image table with fileName as its title. If
            // the file is missing, the exception is only printed and the scan broadcast is still
            // sent.
            MediaStore.Images.Media.insertImage(getContentResolver(), cameraFielPath, fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(cameraFielPath))));
    }

    private Uri imageUri;
    private String filePath = "";
    private String fileName = "";
    private String cameraFielPath = "";
    private void takePhoto(int chooseType ) {
        // 获取应用外部存储下的hh目录
        filePath = getExternalFilesDir("")
                .getAbsolutePath()
                + File.separator + "hh";
        if (!new File(filePath).exists()) {
            new File(filePath).mkdirs();
        }
        // The name has the form IMG_ plus an eight-digit date, '_' and six time digits, then .jpg.
        // In this pattern, "hh" is a 12-hour hour.
        fileName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss",
                Calendar.getInstance(Locale.CHINA)) + ".jpg";
        cameraFielPath = filePath + "/" + fileName ;

        LogUtil.e("HTL","PAST = "+cameraFielPath+";chooseType = "+chooseType);

        File out = new File(cameraFielPath);
        Intent intent;
        imageUri = Uri.fromFile(out);
        new ArrayList<Intent>();

        // Request codes used here are 1 for camera, 3 for video and 2 for gallery; chooseAbove
        // treats only 1 as a capture.
        if(chooseType == 1){
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // the camera writes the full photo to cameraFielPath, shared through the app's FileProvider
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", out));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 1);
        }  else if (chooseType == 2){
            intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Recording is limited to 15 seconds.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);//秒数
            startActivityForResult(intent, 3);
        } else {
            intent = new Intent(Intent.ACTION_PICK, null);
            // The picker offers only images from external storage.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("HTL","onActivityResult requestCode = "+requestCode+";resultCode = "+resultCode);
        // Every activity result is routed through the file-chooser handlers, with the choice made
        // by API level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            chooseAbove(resultCode,data,requestCode);
        } else {
            chooseBelow(resultCode,data);
        }
    }

    private void initWebFunc() {

        // Handler names are the names the page uses with callHandler; each handler receives the
        // page's data string and a reply function.
        binding.myWebView.registerHandler("getParameter", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.e(TAG,"getParameter = "+data);
                function.onCallBack(parameter);
            }
        });

        // Closes the activity without answering the page.
        binding.myWebView.registerHandler("pageFinish",(data, function) -> {
            LogUtil.e(TAG,"pageFinish = "+data);
            pageFinish();
        });

        // Expects JSON with "url", "methodType" and, for non-GET requests, "data".
        binding.myWebView.registerHandler("WCB_CommonAPI",(data, function) -> {
            LogUtil.e(TAG,"WCB_CommonAPI = "+data);
            OnlineHttpRequest(data,function);
        });

        binding.myWebView.registerHandler("WCB_Statistical_Data",(data, function) -> {
            LogUtil.e(TAG,"WCB_Statistical_Data = "+data);
            try {
                JSONObject jObj=new JSONObject(data);
                // An event is recorded only when "key" is present and non-empty; "other" defaults
                // to an empty string. Parse errors are printed and the page gets no reply.
                if(jObj.has("key")){
                    String key = jObj.getString("key");
                    String other="";
                    if(!StringUtils.isNull(key)){
                        if(jObj.has("other")){
                            other = jObj.getString("other");
                        }
                        UMManager.getInstance().markOnEvent(key,other);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        });

        binding.myWebView.registerHandler("WCB_WriteLog", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                LogUtil.e(TAG,"WCB_WriteLog = "+data);
                // Page log lines are forwarded to the BLE connector's web log under the tag
                // "WcbLog".
                BleConnector.getInstance().debugWebLog("WcbLog",data);
            }
        });
    }

    private void OnlineHttpRequest(String data, CallBackFunction function) {
        // Offline requests are answered at once with code -100 and the retry text, without using a
        // tag.
        if(!Utils.isNetWorkAvailable(WebViewActivity.this)){
            BaseModel baseModel = new BaseModel();
            baseModel.msg = ContextHolder.getContext().getResources().getString(R.string.txt_net_retry);
            baseModel.data="";
            baseModel.code= -100;
            function.onCallBack(new Gson().toJson(baseModel));
            return;
        }
        try{
            JSONObject jObjPara = new JSONObject(data);
            // "url" is relative and is appended to Constants.baseUrl. A missing field throws,
            // which is caught and printed, and the page is not answered.
            String url = jObjPara.getString("url");
            int methodType = jObjPara.getInt("methodType");
            // Example: the first request sets sequence to 1 and stores {1: function}. When tag 1
            // comes back, onSuccess removes it and replies.
            sequence++;
            callBacks.put(sequence, function);
            // methodType 1 sends a GET. Any other value sends a POST with the "data" object as its
            // body.
            if(methodType == 1){
                httpConnectUtil.getConnect(this,Constants.baseUrl + url,
                        sequence,this);
            } else {
                JSONObject jData = jObjPara.getJSONObject("data");
                httpConnectUtil.postConnect(this,Constants.baseUrl + url,
                        jData,
                        sequence,this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Pushes a JSON object to the page's "commonMsg" handler and ignores the reply; a null object
     * is logged and dropped.
     */
    public void sendMsgToUI(JsonObject obj) {
        try{
            if(obj==null){
                BleCmdLogger.getInstance().writeLog("APPLog","发送UI commonMsg失败，obj is null ");
                return;
            }

            Gson gson=new Gson();
            String json = gson.toJson(obj);
            BleCmdLogger.getInstance().writeLog("APPLog","commonMsg = "+json);

            LogUtil.e("HTL","commonMsg -x-》 "+json);
            binding.myWebView.callHandler("commonMsg", json, data -> {
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void pageFinish(){
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first and closes the activity only at the first page. The
        // key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (binding.myWebView != null) {
                if (binding.myWebView.canGoBack()) {
                    binding.myWebView.goBack();
                } else {
                    pageFinish();
                }
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is cleared and destroyed when the activity ends.
        if (binding.myWebView != null) {
            binding.myWebView.clearAnimation();
            binding.myWebView.clearHistory();
            binding.myWebView.removeAllViews();
            binding.myWebView.destroy();
        }
    }

    @Override
    public void onSuccess(Response<String> response, int tag) {
        BaseModel baseModel = new BaseModel();
        // A success reply has code 0, and the response body goes into data as a string rather than
        // as a nested object.
        baseModel.code = 0;
        if (response != null) {
            String json = response.body();
            LogUtil.e("HH","onSuccess =》 tag = "+tag+";json => "+json);
            baseModel.data = json;
        }
        switch (tag){
            case 1916:
                baseModel.code = -100;
                baseModel.msg = getString(R.string.text_network_isenable);
                break;
            default:
                break;
        }
        // HttpConnectUtil answers 1916 (offline) at once, before the request's own tag is known
        callBacks.remove(tag == 1916 ? sequence : tag).onCallBack(new Gson().toJson(baseModel));
    }

    @Override
    public void onError(Response<String> response, int tag) {
        try{

            BaseModel baseModel = new BaseModel();
            // Every error reply carries code -1 and the timeout text, whatever the actual failure
            // was; the real URL, tag and HTTP code go only to the logs and the "ApiError"
            // analytics event.
            baseModel.code = -1;
            String json = response.body();
            int code = response.code();
            String msg = response.getException().getLocalizedMessage();
            LogUtil.e("HH","WebViewAct "+" onError "+response.getRawCall().request().url().toString()+" error ### "+json+";tag = "+tag+" ;code = "+code);
            BleConnector.getInstance().debugLog("APPLog","接口调用失败--》 = "+response.getRawCall().request().url().toString()+";code = "+code+";json = "+json+";msg = "+msg);

            HashMap<String,String> map = new HashMap<String,String>();
            map.put("url",response.getRawCall().request().url().toString());
            map.put("APICODE",tag+"");
            map.put("httpCode",code+"");
            UMManager.getInstance().markOnEvent("ApiError",map,"");

            baseModel.msg = getString(R.string.text_time_out_error);
            baseModel.data = "";
            // Failures while building this reply are only printed.
            callBacks.remove(tag).onCallBack(new Gson().toJson(baseModel));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
