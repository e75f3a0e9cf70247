/*
 * Handles user-account requests from a Cordova bridge. execute() reads a func code and a data
 * object from the first argument, stores the code in funapi, and calls one helper per code. Most
 * helpers build a string map and pass it to post(). post() adds the saved language to the URL and
 * device and app fields to the body, checks connectivity, and sends JSON through OkGoHelper. The
 * response callback uses the func code captured at send time to decide whether to store the
 * returned User or which error text to set, then reports through setResult.
 */
package com.draronex.msg;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleConnector;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.common.OkGoHelper;
import com.draronex.common.VersionUtil;
import com.draronex.manager.TravelMgr;
import com.draronex.model.BaseModel;
import com.draronex.model.HttpBaseModel;
import com.draronex.model.LocationModel;
import com.draronex.model.User;
import com.draronex.utils.LogUtil;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.StringUtils;
import com.draronex.utils.UMManager;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMessage extends BaseMessage {
    /**
     * Last dispatched func code; post() captures it when sending, and the async response handler
     * reads that captured value to choose how to parse.
     */
    private String funapi = "";

    /**
     * No setup is done here; the only per-instance state is funapi.
     */
    public UserMessage() {
    }

    /**
     * Left empty; results are reported later through setResult and setResultError.
     */
    @Override
    public void Init(CallbackContext callbackContext) {
    }

    /**
     * A missing key or a wrong type in the argument throws, and the outer catch turns that into
     * setResultError(). Codes not listed here, and WCB_LoginByWX, reach no helper and report
     * nothing.
     */
    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject params = args.getJSONObject(0);
            String func = params.getString("func");
            // Set before dispatch so that post(), called inside the helpers, captures the code
            // this request belongs to.
            funapi = func;
            if (func.equals("01")) {
              JSONObject param_user= params.getJSONObject("data");
                    
              // 01 logs in by email: the name field is what gets sent as the email.
              func_01(param_user.getString("name"),param_user.getString("pwd"));

            } else if (func.equals("02")) {
              JSONObject param_user= params.getJSONObject("data");
              fun_02(param_user);
            } else if (func.equals("03")) {
                // 03 reads data as a plain string holding the email to check, not as an object.
                fun_03(params.getString("data"));
            } else if (func.equals("04")) {
              JSONObject param_user= params.getJSONObject("data");
              fun_04(param_user.getString("email"),param_user.getString("code"));
            } else if (func.equals("05")) {
              JSONObject param_user= params.getJSONObject("data");
              fun_05(param_user.getString("email"),param_user.getString("pwd"));
            } else if (func.equals("06")) {
                // 06 returns the cached user, 07 clears it and 08 returns the last known location;
                // none of the three sends a request.
                fun_06();
            } else if (func.equals("07")) {
                fun_07();
            } else if (func.equals("08")) {
                fun_08();
            } else if (func.equals("09")) {
                JSONObject param_user= params.getJSONObject("data");
                func_getCode(param_user.getString("phone"));
                // The event is recorded whatever the server answers, since it does not wait for
                // the response.
                UMManager.getInstance().markOnEvent("getPhoneCode");
            } else if (func.equals("10")) {
                JSONObject param_user= params.getJSONObject("data");


                String phone = param_user.getString("phone");
                // getInt throws if loginType is absent or not numeric, which sends the whole call
                // to setResultError.
                int logintype = param_user.getInt("loginType");
                String string = param_user.getString("checkCode");
                func_LoginByPhone(phone, string,logintype);
                UMManager.getInstance().markOnEvent("Login");
            } else if (func.equals("11")) {
                JSONObject param_user= params.getJSONObject("data");

                String name = param_user.getString("name");
                String pwd = param_user.getString("pwd");
                String phone = param_user.getString("phone");
                // 11 binds a phone; the name field is passed on as the bindEmail argument.
                func_bandPhone(phone,name,pwd);
            } else if (func.equals("WCB_ReleaseAccount")) {
                // Release posts an empty map, so the body carries only the device and app fields
                // that post() adds.
                post(new HashMap<>(),Constants.LoginRelease);
            }else if(func.equals("WCB_LoginByWX")){

            }
        } catch (Exception e) {
            e.printStackTrace();
            setResultError();
        }
    }

    /**
     * maps must be mutable because five device and app fields are written into it. The lang
     * parameter is added only when the URL has none, joined with & if a query already exists and ?
     * otherwise; for example, .../login becomes .../login?lang=<saved locale>.
     */
    private void post(Map<String, String> maps, String url) {
        if(!url.contains("lang=")) {
            String languageSet = ACache.get(activity).getAsString("key_save_Locale");
            if (url.contains("?")) {
                url = url + "&lang=" + languageSet;
            } else {
                url = url + "?lang=" + languageSet;
            }
        }
        // A caller key named like one of these fields would be overwritten here.
        if (maps != null){
            maps.put("mobileBrand", "" + Build.BRAND);
            maps.put("mobileModel", "" + Build.MODEL);
            maps.put("osVer", SharedUtils.getSystemVersion());
            maps.put("os", "android");
            maps.put("appVer", VersionUtil.getVersionName(MainApplication.getInstance()));
        }
        JSONObject jsonObject = new JSONObject(maps);
        // mBase is filled by whichever path finishes: the offline check, the success parse or the
        // error handler.
        final BaseModel mBase = getBase();
        // This local copy keeps the callback tied to the code this request was sent with, even if
        // execute() runs again and changes the field before the response arrives.
        final String funapi = this.funapi;
        // Offline, nothing is sent; the caller gets code 1 and a localized network message at
        // once.
        if (!isNetWorkAvailable()) {
            mBase.code = 1;
            mBase.msg = getString(R.string.text_network_isenable);
            setResult(mBase);
            return;
        }

        new OkGoHelper().post(url, jsonObject, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

                // A TypeToken is needed because Gson must know the full generic type to build a
                // User inside data.
                Type type = new TypeToken<HttpBaseModel<User>>() {
                }.getType();
                String json = response.body();
                LogUtil.e("HH", "userMsg --> " + json);
                BleConnector.getInstance().debugLog("APPLog", "UserMessage json -> " + json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Success depends on the body's code field, not the HTTP status; a missing
                    // code throws and ends in setResultError.
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        mBase.code = 0;
                        // Login (01), phone login (10) and bind (11) return a User. It is cached
                        // as JSON under "user" before TravelMgr's findCacheUser runs, then set on
                        // MainApplication, and its userid is stored under key_user_ID. Codes 02 to
                        // 05 and release only return code 0; 09 also sets msg to "0".
                        if (funapi.equals("01") | funapi.equals("10")|funapi.equals("11")) {
                            HttpBaseModel<User> baseModel = new Gson().fromJson(response.body(), type);
                            mBase.data = baseModel.data;
                            ACache.get(context).put("user", new Gson().toJson(mBase.data));
                            TravelMgr.Companion.getIns().findCacheUser(context);
                            MainApplication.getInstance().user = (User) baseModel.data;
                            ACache.get(context).put("key_user_ID", ((User) baseModel.data).userid);
                        } else if (funapi.equals("02") | funapi.equals("03") |funapi.equals("04") | funapi.equals("05")) {

                        } else if (funapi.equals("09"))
                            mBase.msg = "0";
                        else if (funapi.equals("WCB_ReleaseAccount")) {

                        }
                    } else {
                        // The error text comes from message if present, else from msg, else it is
                        // an empty string.
                        String msg = jsonObject.has("message") ? jsonObject.getString("message") : jsonObject.has("msg") ? jsonObject.getString("msg") : "";
                        mBase.code = 1;
                        // 01 and 09, 10, 11 and release pass the server text through; 02 and 05
                        // use fixed local strings; 03 and 04 map the server msg to one of two
                        // local strings.
                        if (funapi.equals("01")) {
                            mBase.msg = msg;
                        } else if (funapi.equals("02")) {
                            mBase.msg = getString(R.string.text_reg_error_1);
                        } else if (funapi.equals("03")) {
                            String[] results = new String[]{getString(R.string.text_ifexistEmail_error_1), getString(R.string.text_ifexistEmail_error_2)};
                            // msg is used as a 1-based index: "1" picks the first string and "2"
                            // the second; a non-numeric msg becomes 1 through strToInt.
                            int i = strToInt(msg);
                            mBase.msg = results[i - 1];
                        } else if (funapi.equals("04")) {
                            String[] results = new String[]{getString(R.string.text_verifyEmail_error_1), getString(R.string.text_verifyEmail_error_2)};
                            int i = strToInt(msg);
                            mBase.msg = results[i - 1];
                        } else if (funapi.equals("05")) {
                            mBase.msg = getString(R.string.text_resetPsw_error_2);
                        } else if (funapi.equals("09") || funapi.equals("10")||funapi.equals("11")||funapi.equals("WCB_ReleaseAccount"))
                            mBase.msg = msg;
                    }
                    // Error codes without a branch above still report code 1, with msg left as it
                    // was.
                    setResult(mBase);
                } catch (Exception e) {
                    // A body that is not JSON, or any failure while storing the user, reports
                    // setResultError instead of mBase.
                    LogUtil.d("", e.getStackTrace().toString());
                    e.printStackTrace();
                    BleConnector.getInstance().debugLog("APPLog", "UserMessage 解析异常 json -> " + e.getStackTrace().toString());
                    setResultError();
                }
            }

            @Override
            public void onError(Response<String> response) {
                // Transport failures always report code 1. The message is the timeout text when
                // the exception text contains "timeout" in any letter case, and a generic
                // request-error text otherwise.
                super.onError(response);
                mBase.code = 1;
                Throwable throwable = response.getException();
                String s = throwable.getLocalizedMessage();
                LogUtil.e("HH", "http " + " on " + response.getRawCall().request().url().toString() + " error ### " + s);

                // When the exception carries no message, mBase.msg keeps its earlier value.
                if (!StringUtils.isNull(s)) {
                    s = s.toLowerCase();
                    if (s.contains("timeout")) {
                        mBase.msg = getString(R.string.text_time_out_error);
                    } else {
                        mBase.msg = getString(R.string.text_request_error);
                    }
                }

                setResult(mBase);
            }
        });
    }

    /**
     * Unparsable text falls back to 1, so "abc" gives 1 and selects the first error string.
     */
    private int strToInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Answers from TravelMgr's last location without a request: code 0 with latitude and
     * longitude, or code 1 with no data when no location is known.
     */
    private void fun_08() {
        BaseModel baseModel = getBase();
        Location location = TravelMgr.Companion.getIns().lastLocation();

        if (location != null) {
            LocationModel locationModel = new LocationModel();
            locationModel.la = location.getLatitude();
            locationModel.lo = location.getLongitude();
            baseModel.code = 0;
            baseModel.data = locationModel;
        } else {
            baseModel.code = 1;
        }

        setResult(baseModel);
    }

    /**
     * Local logout: removes the cached user and the in-memory user, then reports with the
     * no-argument setResult().
     */
    private void fun_07() {
        ACache.get(context).remove("user");
        MainApplication.getInstance().user = null;
           setResult();
    }

    /**
     * Reports code 0 with either the cached User or null data when nothing is cached. After the
     * result is sent, the cached copy is rewritten with newAccount set to 0, so later reads get 0
     * whatever the server first returned.
     */
    private void fun_06() {
        String json = ACache.get(context).getAsString("user");
        BaseModel baseModel = getBase();
        baseModel.code = 0;
        if (TextUtils.isEmpty(json)) {
            baseModel.data = null;
        } else {
            baseModel.data = new Gson().fromJson(json, User.class);
        }
        setResult(baseModel);
        if (baseModel.data != null) {
            ((User)baseModel.data).newAccount =0;
            ACache.get(context).put("user", new Gson().toJson(baseModel.data));
            TravelMgr.Companion.getIns().findCacheUser(context);
        }
    }

    /**
     * Password reset; the server key for the password here is psw.
     */
    private void fun_05(String email, String pwd) {

        Map<String, String> maps = new HashMap<String, String>();
        maps.put("email", email);
        maps.put("psw", pwd);

       post(maps, Constants.resetPsw);
    }

    private void fun_04(String email, String code) {

        // The verification code goes on the URL, appended straight after the verifyEmail constant;
        // only the email goes in the body.
        Map maps = new HashMap();
        maps.put("email", email);
        post(maps, Constants.verifyEmail + code);
    }

    private void fun_03(String param_user) {
        Map<String, String> maps = new HashMap<String, String>();
        // Checks whether an email already exists; the server answer is read as an index into two
        // messages on error.
        maps.put("email", param_user);

        post(maps, Constants.ifexistEmail);
    }

    private void fun_02(JSONObject param_user) {
        try {
             // Spaces are removed from every field except the password.
             String name = param_user.getString("name").replaceAll(" ", "");
            String email = param_user.getString("email").replaceAll(" ", "");
            String pwd = param_user.getString("pwd");
            String region = param_user.getString("region").replaceAll(" ", "");

            Map<String, String> maps = new HashMap<String, String>();
            maps.put("name", name);
            maps.put("email", email);
            maps.put("psw", pwd);
            maps.put("region", region);
            post(maps, Constants.Register);


        } catch (JSONException e) {
            // A missing field only prints the trace here; unlike execute(), no error result is
            // reported.
            e.printStackTrace();
        }
    }

    /**
     * Email login; this call sends the password as passwd while the others use psw.
     */
    private void func_01(String name, String pwd) {

        final String email = name;

        HashMap maps = new HashMap();
        maps.put("email", email);
        maps.put("passwd", pwd);
        post(maps, Constants.LoginByEmail);
    }

    private void func_getCode(String phone) {
        HashMap maps = new HashMap();
        maps.put("phone", phone);
        // The phone is sent both in the body and as the last URL path segment, giving
        // GETCODE/<phone>.
        post(maps, Constants.GETCODE+"/"+phone);
    }

    private void func_LoginByPhone(String phone,String checkCode,int loginType) {
        HashMap maps = new HashMap();
        maps.put("checkCode", checkCode);
        // loginType stays an int in this raw map, so the JSON body carries it as a number.
        maps.put("loginType", loginType);
        maps.put("phone", phone);
        post(maps, Constants.Login);
    }

    /**
     * Posts to the same Login endpoint as phone login, marked by bindEmail "1"; the bindEmail
     * parameter holds the account name.
     */
    private void func_bandPhone(String phone,String bindEmail,String pwd) {
        HashMap<String,String> maps = new HashMap();
        maps.put("email",bindEmail);
        maps.put("psw",pwd);
        maps.put("phone", phone);
        maps.put("bindEmail", "1");
        post(maps, Constants.Login);
    }




}
