/*
 * Connects the ranking and record screens to the HTTP backend through OkGoHelper. Three GET calls
 * fetch top lists and return the raw response body as the result. Three POST calls send the
 * request's "data" object as a fuel, fault or performance record. Each call returns at once and
 * the result arrives later from its StringCallback. Transport failures become setResultError or
 * code 1 with fixed text.
 */
package com.draronex.msg;

import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.common.Constants;
import com.draronex.common.OkGoHelper;
import com.draronex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingMessage extends BaseMapMessage {

    public void getTop(){
        getBase();
        new OkGoHelper().get(Constants.getTop, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // The body is passed on without parsing, so the caller gets exactly what the
                // server sent.
                String result = response.body();
                setResult(result);
            }

            @Override
            public void onError(Response<String> response) {
                // Logs the status code, exception message and request URL before sending a generic
                // error to the caller.
                super.onError(response);
                int code = response.code();
                String error = response.getException().getLocalizedMessage();
                String url = response.getRawCall().request().url().toString();
                LogUtil.e("HH","VehicleMessage  onError "+url+" error ###;==> " + error + " ;code = "+code);
                setResultError();
            }
        });
    }
    /**
     * Posts the object under "data" unchanged; if "data" is missing or not an object, no request
     * is made and the reply is code 1 " json Parse error".
     */
    public  void AddRecordsFuel(JSONObject json){
        try {
            JSONObject jsonObject = json.getJSONObject("data");
            new OkGoHelper().post(Constants.AddRecordsFuel, jsonObject, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String result = response.body();
                    try {
                        // Success needs the body to parse as JSON with an integer "code" of 0. Any
                        // other code gives code 1 "error", and a body that does not parse or has
                        // no code gives code 1 with the exception message.
                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        if(code == 0){
                            setResult();
                        }else {
                            setBaseResult(1,"error");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        setBaseResult(1,e.getMessage());
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    // Network and HTTP status failures become code 1 with fixed text, and the body
                    // is not inspected.
                    setBaseResult(1," http request error");
                }
            });
        } catch (JSONException e) {
            LogUtil.d("",e.getStackTrace().toString());
            e.printStackTrace();
            setBaseResult(1," json Parse error");
        }
    }

    /**
     * Same request and success path as getTop but against Constants.faultgetTop, with no logging
     * on error.
     */
    public void faultgetTop(){
        getBase();
        new OkGoHelper().get(Constants.faultgetTop, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String result = response.body();
                setResult(result);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                setResultError();
            }
        });
    }

    /**
     * Same flow as AddRecordsFuel, including the check of the reply's "code", but posts to
     * Constants.Addfault.
     */
    public void Addfault(JSONObject json){
        try {
            JSONObject jsonObject = json.getJSONObject("data");
            new OkGoHelper().post(Constants.Addfault, jsonObject, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String result = response.body();
                    try {
                        JSONObject object = new JSONObject(result);
                        int code = object.getInt("code");
                        if(code == 0){
                            setResult();
                        }else {
                            setBaseResult(1,"error");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        setBaseResult(1,e.getMessage());
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    setBaseResult(1," http request error");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            setBaseResult(1," json Parse error");
        }
    }

    /**
     * Same as getTop against Constants.performanTop; the error log is tagged with this method's
     * name.
     */
    public void performanTop(){
        getBase();
        new OkGoHelper().get(Constants.performanTop, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String result = response.body();
                setResult(result);
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                int code = response.code();
                String error = response.getException().getLocalizedMessage();
                String url = response.getRawCall().request().url().toString();
                LogUtil.e("HH","performanTop  onError "+url+" error ###;==> " + error + " ;code = "+code);
                setResultError();
            }
        });
    }

    /**
     * Posts a performance record only when its "speedt" is in the range (2, 20].
     */
    public void AddPerforman(JSONObject json){
        String url = Constants.AddPerforman;
        try {
            JSONObject jsonObject = json.getJSONObject("data");
            // A missing or non-numeric "speedt" becomes 0 and so is filtered out. For example, 2
            // or 25 echo the data object back as the result without a request, while 2.5 or 20 are
            // posted.
            double speedt = jsonObject.optDouble("speedt",0);
            if (speedt <= 2 || speedt >20) {
                setResult(jsonObject.toString());
                return ;
            }
            LogUtil.d("--AddPerforman--",url);
            new OkGoHelper().post(url, jsonObject, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String result = response.body();
                    try {
                        // Unlike the other two POST calls, the server body is returned unchanged
                        // and its "code" is not checked.
                        setResult(result);
                    }catch (Exception e){
                        e.printStackTrace();
                        setBaseResult(1,e.getMessage());
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    setBaseResult(1," http request error");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
