/*
 * Base for the Cordova message handlers: a subclass receives a CallbackContext through Init,
 * parses requests in execute, and answers through the shared reply helpers here. Replies are built
 * as BaseModel objects with code, msg and data, serialised with Gson and turned into a JSONObject
 * before sending. setResult closes the callback with a success result, while setResultNoClose and
 * sendDiagProgress keep a callback open so further results can follow. Every subclass also gets
 * network checks, resource strings and a small shared thread pool.
 */
package com.draronex.msg;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.FinalizeModel;
import com.draronex.common.Utils;
import com.draronex.model.BaseModel;
import com.draronex.model.DIagnsisUpdataInfo;
import com.draronex.utils.LogUtil;

import java.text.DecimalFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * cordova 角色
 */
public abstract class BaseMessage extends FinalizeModel {


	/**
	 * Left null unless set from outside; while null, isNetWorkAvailable reports the network as
	 * available.
	 */
	public Activity activity = null;
	public CallbackContext callbackContext;
	/**
	 * Formats numbers to two decimals, e.g. 3.14159 becomes "3.14".
	 */
	public DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * Application singleton captured when the handler is created; used for permission checks here.
	 */
	MainApplication context = MainApplication.getInstance();

	private static final String TAG = "BaseMessage";

	public abstract void Init(CallbackContext callbackContext);

	public abstract void execute(CordovaArgs args);


	/**
	 * At most three tasks wait in this queue.
	 */
	private static BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(3);
	 /**
	  * Three fixed threads shared by all handlers; once all are busy and three tasks are queued,
	  * CallerRunsPolicy runs the next task on the submitting thread instead of rejecting it. Since
	  * the core and maximum sizes match, the one-hour keep-alive does not shrink the pool.
	  */
	 protected static ThreadPoolExecutor executorService = new ThreadPoolExecutor (3,
	                                                                               3,
	                                                                               1,
	                                                                               TimeUnit.HOURS,
	                                                                               queue,
	                                                                               new ThreadPoolExecutor.CallerRunsPolicy());

	public <T> BaseModel<T> getBase() {
		return new BaseModel<T>();
	}

	/**
	 * 判断网络是否连接
	 */
	protected boolean	isNetWorkAvailable() {
		if (activity == null)
			return true;
		// Enabled mobile data or enabled Wi-Fi counts as connected.
		return Utils.isMobileDataEnable(activity)
				|| Utils.isWifiDataEnable(activity);
	}

	protected boolean checkSelfPermission(String permission) {
		// Checked against the application context, so it works without an activity.
		return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}


	/**
	 * Gson turns the model into a JSON string that is parsed back into a JSONObject for Cordova;
	 * fields Gson skips by default, such as nulls, are absent from the reply.
	 */
	public <T> void setResult(T baseModel) {
		Gson gson = new Gson();
		String json = gson.toJson(baseModel);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			// With no callback the reply is only logged and not delivered.
			if(callbackContext != null) {
				callbackContext.success(jsonObject);
			}else {
               BleConnector.getInstance().debugLog("APPLog","消息未发送出去-》callbackContext = null,jsonObject = " + json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setResult(JSONObject jsonObject){
		LogUtil.d(TAG, "result2="+jsonObject.toString());
		// Needs callbackContext set; the object is sent as given.
		callbackContext.success(jsonObject);
	}

	public void setResult(String json){
		try {
			// A string that is not valid JSON only prints a stack trace and no reply is sent.
			JSONObject jsonObject = new JSONObject(json);
			callbackContext.success (jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public <T> void setResultNoClose(T baseModel) {
		Gson gson = new Gson();
		String json = gson.toJson(baseModel);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,jsonObject);
			// Keeping the callback lets the same JavaScript callback receive later results.
			pluginResult.setKeepCallback (true);
			callbackContext.sendPluginResult (pluginResult);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as above, but sends to the given callback instead of this handler's.
	 */
	public <T> void setResultNoClose(CallbackContext callbackContext ,T baseModel) {
		Gson gson = new Gson();
		String json = gson.toJson(baseModel);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,jsonObject);
			pluginResult.setKeepCallback (true);
			callbackContext.sendPluginResult (pluginResult);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 自定义消息类型，支持泛型
	 */
	protected <T> void setBaseResult(T data) {
		// Success reply: code 0 with data and no message.
		BaseModel<T> baseModel = new BaseModel<T>();
		baseModel.data = data;
		baseModel.code = 0;
		setResult(baseModel);
	}


	/**
	 * 自定义消息类型，支持泛型
	 */
	protected void setBaseResult(int code,String msg) {
		// Reply with code and message but no data.
		BaseModel<Object> baseModel = new BaseModel<Object>();
		baseModel.msg = msg;
		baseModel.code = code;
		setResult(baseModel);
	}

	/**
	 * 自定义消息类型，支持泛型
	 */
	protected <T> void setBaseResult(int code,T data,String msg) {
		BaseModel<T> baseModel = new BaseModel<T>();
		baseModel.msg = msg;
		baseModel.data = data;
		baseModel.code = code;
		setResult(baseModel);
	}


	public String getString(int res) {
		return MainApplication.getInstance().getResources().getString(res);
	}


	/**
	 * 解析异常
	 */
	public void setResultError() {
		BaseModel<Object> baseModel = getBase();
		// Code 1 with the parse error text from resources.
		baseModel.code = 1;
		baseModel.msg = getString(R.string.text_analysis_error);
		setResult(baseModel);
	}


	public void setHttpError(Response<String> response) {
		// Error replies use code 1, with the message picked from resources.
		BaseModel<Object> baseModel = getBase();
		baseModel.code = 1;
		String errorMsg = response.getException().getLocalizedMessage();
		okhttp3.Response raw = response.getRawResponse();
		// A raw response means the server answered, so only a timeout message without one selects
		// the timeout text.
		if (!TextUtils.isEmpty(errorMsg) && errorMsg.toLowerCase().contains("timeout") && raw == null) {
			baseModel.msg = getString(R.string.text_time_out_error);
		} else {
			baseModel.msg = getString(R.string.text_request_error);
		}
		setResult(baseModel);
	}

	/**
	 * Takes both texts from the caller and, unlike the overload above, does not check the raw
	 * response.
	 */
	public void setHttpError(Response<String> response, String timeOutError, String Error) {
		BaseModel<Object> baseModel = getBase();
		baseModel.code = 1;
		String errorMsg = response.getException().getLocalizedMessage();
		// An exception without a message is reported as a request error, as in the overload above,
		// which checks for an empty message.
		if (!TextUtils.isEmpty(errorMsg) && errorMsg.toLowerCase().contains("timeout")) {
			baseModel.msg = timeOutError;
		} else {
			baseModel.msg = Error;
		}
		setResult(baseModel);
	}

	public void setResult() {
		// Plain success: code 0, empty message, no data.
		BaseModel<Object> baseModel = getBase();
		baseModel.code = 0;
		baseModel.msg = "";
		setResult(baseModel);
	}
	
	public void sendDiagProgress(int code, DIagnsisUpdataInfo data) {
		// Progress goes to the subscription callback stored on MainApplication rather than this
		// handler's callback, and that callback stays open for further updates; without a
		// subscription the update is only logged.
		if (MainApplication.subscribeMessageCallBack != null) {
			JSONObject jsonObject = null;
			try {
				BaseModel<DIagnsisUpdataInfo> baseModel = getBase();
				baseModel.code = code;
				baseModel.data = data;
				String json = new Gson().toJson(baseModel);
				jsonObject = new JSONObject(json);
				LogUtil.e(TAG, "json ->" + json);
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
				pluginResult.setKeepCallback(true);
				MainApplication.subscribeMessageCallBack.sendPluginResult(pluginResult);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			BleCmdLogger.getInstance().writeLog("APPLog","subscribeMessageCallBack is null ");
		}
	}

}
