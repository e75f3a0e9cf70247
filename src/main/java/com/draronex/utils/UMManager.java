/*
 * Provides a singleton with string constants used as event names and a method that fills an
 * event's parameter map before forwarding it. The extra data comes from the logged-in user, the
 * installed package, and the SERIALNO and DEVICE_VERSION preference values. It is sent through
 * VehicleMessage.Statistical_Data. init only posts event 1010 on the event bus.
 */
package com.draronex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.draronex.ad10.MainApplication;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.model.User;
import com.draronex.msg.VehicleMessage;
import com.brivito.lib_third.util.EventBusUtils;
import com.brivito.lib_third.util.EventMessage;

import java.util.HashMap;

public class UMManager {
    public static final String UMKEY = "YOUR_UMENG_APP_KEY";
    public static final String DEBUGUMKEY = "YOUR_UMENG_DEBUG_APP_KEY";
    public static final String dataStream = "dataStream";
    public static final String vehicleDiagnosis = "vehicleDiagnosis";
    public static final String Login = "Login";
    public static final String bandCar = "bandCar";
    public static final String getPhoneCode = "getPhoneCode";
    public static final String OBDDiagnosis = "OBDDiagnosis";
    public static final String PrivateFaultCode = "PrivateFaultCode";
    public static final String ClearPrivateCode = "ClearPrivateCode";
    public static final String ClearOBDCode = "ClearOBDCode";
    public static final String CBSRset = "CBSRset";
    public static final String resetCar = "resetCar";
    public static final String vinReadFail = "vinReadFail";
    public static final String vinResolutionFail = "vinResolutionFail";
    public static final String vinCheckFail = "vinCheckFail";

    public static final String APIError = "ApiError";

    private static UMManager mInstance;

    private UMManager() {
    }

    /**
     * Lazily creates the single instance under the class lock; the constructor is private, so this
     * is the only way to obtain one.
     */
    public synchronized static UMManager getInstance() {
        if (mInstance == null) {
            mInstance = new UMManager();
        }
        return mInstance;
    }

    public void init(Context context) {
        // The context argument is not read; the init step is only the bus event 1010 with an empty
        // payload.
        EventBusUtils.post(new EventMessage<>(1010, ""));
    }

    public void markOnEvent(String ev) {
    }

    public void markOnEvent(String ev, String label) {
    }

    public void markOnEvent(String event, HashMap<String, String> params, String deviceId) {
        try {
            // A null map is replaced with a new one, so callers may pass null.
            if (params == null) {
                params = new HashMap<>();
            }
            User user = MainApplication.getInstance().user;
            if (user != null) {
                // The phone is added only when MainApplication has a user set.
                params.put("phone", user.phone);
            }
            Context mContext = MainApplication.getInstance();
            PackageManager manager = mContext.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                String appVersionName = packageInfo.versionName;
                // A missing versionName becomes the text "null", so the map never holds a null
                // version value.
                if (appVersionName == null) {
                    appVersionName = "null";
                }
                String appVersionCode = packageInfo.versionCode + "";
                params.put("app", appVersionName);
                params.put("AppCode", appVersionCode);
            }
            // DEVICE_VERSION is the raw device reply that PulginUpdate stores, with its V prefix
            // kept.
            String deviceID = (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
            params.put("deviceId", deviceID);
            String firmware = (String) SharedPreferencesHelper.getInstance().get("DEVICE_VERSION", "");
            params.put("firmware", firmware);
            params.put("event", event);
            params.put("times", 1 + "");
            params.put("timeStamp", System.currentTimeMillis() + "");
            // detail holds the JSON of every entry added so far, so it repeats the earlier keys
            // but not itself.
            params.put("detail", new Gson().toJson(params));
            new VehicleMessage().Statistical_Data(event, params);


            // These entries are added after the Statistical_Data call, so they are not part of the
            // detail JSON.
            params.put("mobileBrand", Build.BRAND + "");
            params.put("mobileModel", Build.MODEL + "");
            params.put("osVer", SharedUtils.getSystemVersion());
            params.put("os", "android");
            params.put("other", deviceId);


        } catch (Exception e) {
            // Any exception, such as getPackageInfo failing, is swallowed; a throw before the
            // Statistical_Data call means the event is not forwarded.
            e.printStackTrace();
        }

    }
}
