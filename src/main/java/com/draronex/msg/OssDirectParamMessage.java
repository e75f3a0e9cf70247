/*
 * Answers a request for OSS direct parameters. With no network it replies at once with code 1 and
 * a localized message; otherwise it fetches the parameters through OssDirectParamHelper and
 * reports them later from the callback. Init keeps nothing.
 */
package com.draronex.msg;

import com.draronex.ad10.R;
import com.draronex.common.OssDirectParamHelper;
import com.draronex.model.BaseModel;
import com.draronex.model.OssDirectParam;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;

public class OssDirectParamMessage extends BaseMessage {

    @Override
    public void Init(CallbackContext callbackContext) {

    }

    @Override
    public void execute(CordovaArgs args) {
        if(!isNetWorkAvailable()){
            BaseModel base = getBase();
            base.code = 1;
            base.msg = getString(R.string.text_network_isenable);
            setResult(base);
            return;
        }
        OssDirectParamHelper.get(new OssDirectParamHelper.OssDirectParamHelperCallBack() {
            @Override
            public void callback(OssDirectParam result) {
                // A null result is reported as code 1 with an empty message, and any other result
                // is passed on whole.
                if(result==null){
                    setBaseResult(1,"");
                }else{
                    setBaseResult(result);
                }

            }
        });
    }
}
