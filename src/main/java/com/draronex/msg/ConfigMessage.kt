/*
 * Answers the Cordova configuration call: execute reads "func" from the first argument object and,
 * for "onBuildTypes", replies with a fixed build label in a code/data/msg object.
 */
package com.draronex.msg

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.json.JSONException
import org.json.JSONObject

// 初始化配置
class ConfigMessage : BaseMessage() {
    override fun execute(args: CordovaArgs?) {
        // A null args sends no reply. An unknown func or a JSONException replies through
        // setResultError.
        args?.let { _it ->
            try {
                val actionStr = _it.getJSONObject(0).getString("func")
                when (actionStr) {
                    "onBuildTypes" -> {
                        onBuildTypes()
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

    override fun Init(callbackContext: CallbackContext?) {}

    private fun onBuildTypes() {
        val data = JSONObject()
        data.put("code", 0)
        data.put("data", "V1.7.0 _2024-08-19 12:02:16")
        data.put("msg", "SUCCESS")
        setResult(data)
    }
}
