/*
 * Handles location-permission calls from the Cordova layer, dispatching on the "func" field of the
 * first argument. "onWork" stores the caller's callback in MainApplication and posts an event, and
 * setPrepareState later pushes results to that stored callback, so onWork must run before them.
 * The check and request paths reply once with a code/data/msg object. When permission is granted,
 * they start location updates that are forwarded to MainActivity.
 */
package com.draronex.msg

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.PermissionChecker
import com.draronex.ad10.MainActivity
import com.draronex.ad10.MainApplication
import com.draronex.utils.LocationHelper
import com.draronex.utils.LocationUtils
import com.draronex.utils.LogUtil
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.Rationale
import com.brivito.lib_third.util.EventBusUtils
import com.brivito.lib_third.util.EventMessage
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.PluginResult
import org.json.JSONException
import org.json.JSONObject

class PermissionMessage : BaseMessage() {
    override fun execute(args: CordovaArgs?) {
        // A null args gets no reply.
        args?.let { _it ->
            try {
                val actionStr = _it.getJSONObject(0).getString("func")
                when (actionStr) {
                    "onWork" -> {
                        onWork()
                        return
                    }
                    "checkLocationPermission" -> {
                        checkPermission()
                        return
                    }
                    "openLocationPermission" -> {
                        openPermission()
                        return
                    }
                    else -> {
                        setResultError()
                    }
                }
            } catch (e: JSONException) {
                setResultError()
            }
        }
    }

    companion object {
        /**
         * Sends code 0/SUCCESS or 1/FAIL to the callback saved by onWork. keepCallback stays true
         * so the same callback can receive further results, and nothing is sent if no callback was
         * saved.
         */
        fun setPrepareState(isPrepare: Boolean) {
            MainApplication.getCallbackPermissionOnWork()?.run {
                val data = JSONObject()
                data.put("code", if (isPrepare) 0 else 1)
                data.put("data", "")
                data.put("msg", if (isPrepare) "SUCCESS" else "FAIL")
                try {
                    val result = PluginResult(PluginResult.Status.OK, data)
                    result.setKeepCallback(true)
                    this.sendPluginResult(result)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun Init(callbackContext: CallbackContext?) { }

    private fun onWork() {
        // Saved so setPrepareState can reach this callback later; no reply is sent here.
        MainApplication.setCallbackPermissionOnWork(callbackContext)
        EventBusUtils.post(EventMessage(1000, ""))
    }

    /**
     * Replies true when ACCESS_FINE_LOCATION is granted. Coarse permission alone yields false, and
     * any exception from the check is logged and treated as not granted.
     */
    private fun checkPermission() {
        var ret = false
        try {
            // 6.0 以下安装时即已授权
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PermissionChecker.checkSelfPermission(MainActivity.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                ret = true
            }
        } catch (e: Exception) {
            LogUtil.d("PermissionMessage", "checkPermission: ${e.message}");
        }
        if (ret) {
            // 初始定位
            initLocation()
        }
        val response = JSONObject()
        response.put("code", if (ret) 0 else 1)
        response.put("data", ret)
        response.put("msg", if (ret) "SUCCESS" else "FAIL")
        setResult(response)
    }

    /**
     * Requests both fine and coarse location. If the permissions are already reported as always
     * denied, the app settings screen opens and an empty JSON object is returned, without code or
     * msg.
     */
    private fun openPermission() {
        val permissions: MutableList<String> = ArrayList()
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        //没有给过定位权限而且要弹出拒绝过，那么就是永远拒绝
        val flag = AndPermission.hasAlwaysDeniedPermission(MainActivity.getActivity(), permissions)

        val response = JSONObject()
        if (flag) {
            AndPermission.permissionSetting(MainActivity.getActivity()).execute()
            setResult(response)
        } else {
            AndPermission.with(MainActivity.getActivity())
                .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .rationale(Rationale<List<String>> { context, permissions, executor -> executor.execute() })
                .onGranted {
                    response.put("code", 0)
                    response.put("data", true)
                    response.put("msg", "SUCCESS")
                    // 初始定位
                    initLocation()
                    setResult(response)
                }
                .onDenied {
                    //判断是否有始终禁止
                    val flag = AndPermission.hasAlwaysDeniedPermission(MainActivity.getActivity(), it)
                    if (flag) {//去设置
                        AndPermission.permissionSetting(MainActivity.getActivity()).execute()
                    } else {
                        response.put("code", 1)
                        response.put("data", false)
                        response.put("msg", "FAIL")
                    }
                    setResult(response)
                }
                .start()
        }
    }

    // 初始定位
    private fun initLocation() {
        // 初始定位
        LocationUtils.getInstance(MainActivity.getActivity()).initLocation(object : LocationHelper {
            override fun UpdateLocation(location: Location) {
                MainActivity.getLocationStart()?.onLocationInfo(location)
            }
        })
    }
}
