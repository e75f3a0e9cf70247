/*
 * Answers language requests from the page: "01" sends a plain success result, and "02" sends the
 * default locale's language code, such as "en".
 */
package com.draronex.msg;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.draronex.utils.LogUtil;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageMessage extends BaseMessage {


    private void func_01(String pageID) {

        final Resources resources = activity.getResources();
        final Configuration configuration = resources.getConfiguration();
        String cn = configuration.locale.getCountry();
        if (!cn.equals("cn")) {
            cn.equals("zh");
        }

        setResult();
    }

    private void func_02() {

        // Locale.getLanguage gives a lowercase language code, for example "zh" on a device set to
        // Chinese.
        String local = Locale.getDefault().getLanguage();
        setBaseResult(local);
    }

    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject data = args.getJSONObject(0);
            String method = data.getString("func");

            // Other func values send no result; a missing "func" or "data" gives setResultError.
            if (method.equals("01")) {
                func_01(data.getString("data"));
            } else if (method.equals("02")) {//获取当前语言

                func_02();
            }

        } catch (JSONException e) {
            LogUtil.d("", e.getStackTrace().toString());
            e.printStackTrace();
            setResultError();
        }

    }

    @Override
    public void Init(CallbackContext callbackContext) {

    }
}
