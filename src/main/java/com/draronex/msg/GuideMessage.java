/*
 * Answers the page's "isShowGuide" request by comparing the app's version code with the last one
 * stored in a file-backed cache, so the guide is flagged once for each newer version.
 */
package com.draronex.msg;

import com.peldatix.memcache.MemFileCache;
import com.draronex.common.VersionUtil;
import com.draronex.model.BaseModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideMessage extends BaseMessage {

    private static MemFileCache mMemFileCache = new MemFileCache("guideMsgFlag");


    @Override
    public void execute(CordovaArgs args) {

        try {
            JSONObject data = args.getJSONObject(0);
            String method = data.getString("func");

            // Other func values send no result.
            if ("isShowGuide".equals(method)) {
                doShowGuide();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setBaseResult(500, e.getMessage());
        }
    }

    /**
     * 根据versionCode来区分新旧版本
     */
    private void doShowGuide() {
        BaseModel baseModel = getBase();
        baseModel.msg = "";
        baseModel.data = null;
        // Example: the first launch reads the default -1, so version 5 gives code 1 and stores 5;
        // a later call with version 5 gives code 0.
        int lastVersionCode = mMemFileCache.getInt("versionCode",-1);
        int currVersionCode = VersionUtil.getVersionCode(context);
        if (currVersionCode > lastVersionCode) {
            baseModel.code = 1;
            mMemFileCache.putInt("versionCode", currVersionCode);
        } else {
            baseModel.code = 0;
        }
        setResult(baseModel);
    }

    @Override
    public void Init(CallbackContext callbackContext) {

    }

}
