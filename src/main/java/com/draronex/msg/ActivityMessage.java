/*
 * Handles window-level requests from the web layer: execute dispatches on func to set the screen
 * orientation, end the process, or report whether a network is available. Orientation changes
 * update the shared MainApplication.IsLandscape flag and post the web view's system UI flag change
 * to the UI thread.
 */
package com.draronex.msg;

import android.content.pm.ActivityInfo;

import com.draronex.ad10.MainActivity;
import com.draronex.ad10.MainApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMessage extends BaseMessage {

	public void Init(CallbackContext callbackContext) {
		// Stores the context so the replies below reach the caller.
		this.callbackContext = callbackContext;
	}

	public void execute(CordovaArgs args) {
		JSONObject jsonObject;
		try {
			jsonObject = args.getJSONObject(0);
			String func = jsonObject.getString("func");
			if (func.equals("01")) {
				int islandscape = jsonObject.getInt("data");
				fun_01(islandscape);
			} else if (func.equals("02")) {
				fun_02();
			} else if (func.equals("checkNetState")) {
				// Network state is reported through the code: 1 when connected, -1 when not.
				if (isNetWorkAvailable())
					setBaseResult(1, "net is connect");
				else
					setBaseResult(-1, "net is error!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed request gets code 1 with the parse error text.
			setResultError();
		}
	}

	private void fun_03() {

	}

	/**
	 * 退出应用
	 */
	private void fun_02() {
		// Ends the process at once, so no reply is sent.
		System.exit(0);// 关闭整个应用
	}

	/**
	 * 处理横竖屏
	 * 
	 * @param islandscape
	 *            {0:横屏,1:竖屏,2:跟随用户设置}
	 */
	private void fun_01(int islandscape) {
		int currentScreenState = activity.getRequestedOrientation();

		if (islandscape == 0) {
			// Nothing changes when the requested orientation is already active, but the caller
			// still gets success.
			if (currentScreenState != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				MainApplication.IsLandscape = true;
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				final MainActivity main = (MainActivity) activity;
				// View changes must run on the UI thread, so they are posted there.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						main.appView.getView().setSystemUiVisibility(4871);
					}
				});
			}
		} else if (islandscape == 1) {
			if (currentScreenState != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				MainApplication.IsLandscape = false;
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				final MainActivity main = (MainActivity) activity;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						main.appView.getView().setSystemUiVisibility(0);
					}
				});
			}
		} else if (islandscape == 2) {
			// Mode 2 leaves IsLandscape and the UI flags untouched; values other than 0, 1 and 2
			// change nothing and still reply success.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		setResult();
	}

}
