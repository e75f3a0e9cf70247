/*
 * Serves the web page's feedback requests: execute reads "func" and either posts feedback or
 * replies through benginHttp, fetches lists through HttpConnectUtil, or posts resolve and reply
 * lookups through doHttp. Posting usually runs uploadLog first, which zips log files via
 * createZipFile, uploads the zip and passes the returned link to a callback that attaches it and
 * posts. HttpConnectUtil replies come back to onSuccess and onError with the numeric tag given at
 * request time, and that tag decides how the page is answered; tag 200, used by unLoadLog, never
 * answers it. AutoUpLoadLog uploads logs on its own, with no page reply.
 */
package com.draronex.msg;

import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.Constants;
import com.draronex.common.ContextHolder;
import com.draronex.common.HttpConnectUtil;
import com.draronex.common.OkGoHelper;
import com.draronex.common.SystemUtil;
import com.draronex.common.VersionUtil;
import com.draronex.common.ZipUtil;
import com.draronex.model.BaseModel;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.model.UpdateModel;
import com.draronex.model.User;
import com.draronex.utils.FileUtil;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackMessage extends BaseMessage implements HttpConnectUtil.HttpResultCallback {
    /**
     * One client for all tagged getConnect and postConnect calls; the tag passed with each request
     * comes back as caseCode in onSuccess or onError.
     */
    private HttpConnectUtil httpConnectUtil = new HttpConnectUtil();

    @Override
    public void execute(CordovaArgs args) {
        try {

            JSONObject jsonObject = args.getJSONObject(0);
            String func = jsonObject.getString("func");
            // func becomes a code from 0 to 5, or -1 when unknown, and the if-chain below
            // dispatches on it; for example "getreply" gives 3, whose "data" is read as a plain id
            // string rather than an object.
            int caseCode = 0;
            switch (func) {
                case "submit":
                    caseCode = 0;
                    break;
                case "get":
                    caseCode = 1;
                    break;
                case "reply":
                    caseCode = 2;
                    break;
                case "getreply":
                    caseCode = 3;
                    break;
                case "resolve":
                    caseCode = 4;
                    break;
                case "options":
                    caseCode = 5;
                    break;
                default:
                    caseCode = -1;
                    break;
            }
            if (caseCode == 0) {
                JSONObject data = jsonObject.optJSONObject("data");
                submit(data);
            } else if (caseCode == 1) {
                // Tag 118 has no case of its own in onSuccess, so its reply falls to the default
                // branch: code 0 with the raw response body as data.
                httpConnectUtil.getConnect(context, Constants.getFeedbackRecord, 118, this);

            } else if (caseCode == 2) {
                JSONObject data = jsonObject.optJSONObject("data");
                reply(data);
            } else if (caseCode == 3) {
                String data = jsonObject.optString("data");
                getreply(data);
            } else if (caseCode == 4) {
                String data = jsonObject.optString("data");
                resolve(data);
            } else if (caseCode == 5) {
                // Tag 116 is routed the same way as 118, through the default branch of onSuccess.
                httpConnectUtil.getConnect(context, Constants.feedOptions, 116, this);
            }  else {
                setBaseResult(406, "not find func");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Reached when the first argument is not an object or has no "func"; the page gets
            // code 500 with the parser message.
            setBaseResult(500, e.getMessage());
        }

    }

    /**
     * 网络连接
     */
    private void benginHttp(String contentUrl, JSONObject data, final int tag) {
        // With no network the request is not attempted, and the page gets code 1 with the offline
        // text.
        if (!isNetWorkAvailable()) {
            BaseModel baseModel = getBase();
            baseModel.code = 1;
            baseModel.msg = getString(R.string.text_network_isenable);
            // Tag 200 comes from unLoadLog, which runs without a waiting page, so nothing is sent
            // for it.
            if (tag != 200)
                setResult(baseModel);
            return;
        } else {

            try {
                // Example: a reported version "11" becomes "Android 11", while one already
                // containing "android" in any case is sent as it is.
                String version = SystemUtil.getSystemVersion();
                if (!version.toLowerCase().contains("android")) {
                    version = "Android " + version;
                }
                data.put("osver", version);
                data.put("os", "Android");
                // optBoolean gives false when "uncheck" is missing, so logs are zipped and
                // uploaded before posting unless the caller sets it to true.
                boolean uncheck = data.optBoolean("uncheck");
                if (!uncheck) {
                    uploadLog(new UploadComplete() {
                        @Override
                        public void complete(String logUrl) {
                            // A null or empty URL means no log was attached: the feedback is
                            // posted without it.
                            if (StringUtils.isNull(logUrl)) {
                                httpConnectUtil.postConnect(context, contentUrl, data, tag, FeedbackMessage.this);
                                return;
                            }
                            try {
                                // optJSONArray returns null when "attachments" is missing, so a new
                                // array holding the log link is put instead.
                                JSONArray attachments = data.optJSONArray("attachments");
                                // A non-empty attachment list gets the link appended; an empty one
                                // is also replaced by a new one-element array.
                                if (attachments != null && attachments.length() > 0) {
                                    attachments.put(logUrl);
                                    data.put("attachments", attachments);
                                } else {
                                    JSONArray jsonArray = new JSONArray();
                                    jsonArray.put(logUrl);
                                    data.put("attachments", jsonArray);
                                }
                                data.put("logUrl", logUrl);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The post goes out even when adding the link threw, just without the
                            // link.
                            httpConnectUtil.postConnect(context, contentUrl, data, tag, FeedbackMessage.this);
                        }
                    });
                } else {
                    httpConnectUtil.postConnect(context, contentUrl, data, tag, this);
                }
            } catch (Exception e) {
                // A missing "data" object leaves data null, so data.put throws and the page gets
                // code 500 from here.
                LogUtil.d("feedBack", "feedbackMessage " + e.getStackTrace().toString());
                setBaseResult(500, e.getMessage());
            }
        }

    }

    /**
     * Returns the device's default zone ID, or an empty string if reading it throws; the value is
     * added as "zone" to successful replies.
     */
    private String getTimeZone() {
        try {
            TimeZone timeZone = TimeZone.getDefault();
            String timeZoneId = timeZone.getID();
            return timeZoneId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Runs one OkGo post for resolve and the reply lookups; a body that parses as a JSON object is
     * returned to the page with "zone" added, anything else gives code 501, and transport errors
     * go to setHttpError.
     */
    private void doHttp(PostRequest<String> request) {
        request
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String json = response.body();
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            jsonObject.put("zone", getTimeZone());
                            callbackContext.success(jsonObject);
                        } catch (Exception e) {
                            setBaseResult(501, e.getMessage());
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<String> response) {
                        LogUtil.d("HttpError", "http错误结果 :" + response.body());
                        super.onError(response);
                        setHttpError(response);
                    }
                });
    }

    /**
     * 提交反馈
     */
    private void submit(JSONObject data) {
        // Tag 100 makes onSuccess add "zone" and clear the Logging directory after answering.
        benginHttp(Constants.feedbacked, data, 100);
    }

    /**
     * 回复
     */
    private void reply(JSONObject data) {
        // Tag 110 has no case of its own, so onSuccess answers with the raw body as data.
        benginHttp(Constants.feedbackReply, data, 110);
    }

    /**
     * 解决反馈
     */
    private void resolve(String id) {
        // The id is appended as a path segment: "42" posts to the resolve address plus "/42";
        // optString yields an empty string when "data" is missing, which leaves a trailing slash.
        PostRequest<String> postRequest = OkGo.<String>post(Constants.feedbackResolve + "/" + id)
                .tag(this).cacheMode(CacheMode.NO_CACHE);
        doHttp(postRequest);
    }

    /**
     * 获取反馈
     */
    private void get(String userid) {
        PostRequest<String> postRequest = OkGo.<String>post(Constants.feedbackGet + "/" + userid).tag(this).cacheMode(CacheMode.NO_CACHE);
        doHttp(postRequest);
    }

    /**
     * 获取回复
     */
    private void getreply(String pid) {
        PostRequest<String> postRequest = OkGo.<String>post(Constants.feedbackGetreply + "/" + pid).tag(this).cacheMode(CacheMode.NO_CACHE);
        doHttp(postRequest);
    }


    /**
     * Zips the logs and uploads the zip with app, device and user fields, then calls complete with
     * the returned link on success, with an empty string on any failure, or with null when no zip
     * could be made.
     */
    private void uploadLog(UploadComplete complete) {
        File fileZip = createZipFile();
        User user = MainApplication.getInstance().user;
        OkGoHelper helper = new OkGoHelper();
        HttpParams params = new HttpParams();
        params.put("appver", VersionUtil.getVersionCode(MainApplication.getInstance()), new boolean[0]);
        // The box version is sent only when box information is present.
        if (MainApplication.getInstance().boxInfo != null) {
            params.put("boxver", MainApplication.getInstance().boxInfo.strVersion, new boolean[0]);
        }
        params.put("content", "客户端异常崩溃", new boolean[0]);
        // Without a signed-in user the email, region and name fields are sent empty.
        params.put("email", user != null ? user.email : "", new boolean[0]);
        params.put("osver", "Android " + SystemUtil.getSystemVersion(), new boolean[0]);
        params.put("phonebrand", SystemUtil.getDeviceBrand(), new boolean[0]);
        params.put("phonemodel", SystemUtil.getSystemModel(), new boolean[0]);
        params.put("region", user != null ? user.region : "", new boolean[0]);
        params.put("username", user != null ? user.name : "", new boolean[0]);
        if (fileZip != null) {
            params.put("file", fileZip);
            helper.post(Constants.uploadDiagnosticLog, params, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String js = response.body();
                    if (!StringUtils.isNull(js)) {
                        try {
                            UpdateModel updateModel = new Gson().fromJson(js, UpdateModel.class);
                            // A reply code of 0 means the upload was accepted, and its data field
                            // is taken as the log link.
                            if (updateModel != null && updateModel.getCode() == 0) {
                                // The zip is deleted on every reply path, whether or not a link
                                // came back.
                                delFile(fileZip);
                                String logUrl = (String) updateModel.getData();
                                complete.complete(logUrl);
                            } else {
                                delFile(fileZip);
                                complete.complete("");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            delFile(fileZip);
                            complete.complete("");
                        }
                    } else {
                        delFile(fileZip);
                        complete.complete("");
                    }
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    delFile(fileZip);
                    complete.complete("");
                }
            });
        } else {
            // No zip means nothing to upload; null makes the caller post the feedback without an
            // attachment.
            complete.complete(null);
        }
    }

    /**
     * Deletes the file when it exists; a null argument is ignored and failures are only printed.
     */
    public void delFile(File filePath) {
        if (filePath == null) return;
        try {
            if (filePath.exists()) {
                filePath.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess(Response<String> response, int caseCode) {
        // Builds a code-0 result whose data is the raw body, then picks the reply by tag: 100 adds
        // "zone" and clears logs, 200 only clears logs, 1916 reports offline with code -100, and
        // any other tag sends the raw result.
        BaseModel baseModel = getBase();
        baseModel.code = 0;
        String json = "";
        if (response != null) {
            json = response.body();
            LogUtil.e("HH", "onSuccess =》 tag = " + caseCode + ";json => " + json);
            baseModel.data = json;
        }
        switch (caseCode) {
            case 100:
                try {
                    JSONObject jsonObject = new JSONObject(json);

                    jsonObject.put("zone", getTimeZone());
                    callbackContext.success(jsonObject);
                    // Clearing Logging after an accepted report removes the log files that were
                    // gathered for it.
                    FileUtil.deleteFilesInDir(ContextHolder.getContext().getFilesDir() + "/Logging");
                } catch (Exception e) {
                    setBaseResult(501, e.getMessage());
                }
                break;
            case 1916:
                setBaseResult(-100, null, getString(R.string.text_network_isenable));
                break;
            case 200:
                // Background uploads only clear the logs, because no page is waiting for a result.
                FileUtil.deleteFilesInDir(ContextHolder.getContext().getFilesDir() + "/Logging");
                break;
            default:
                // Covers reply (110), options (116), records (118) and any other tag.
                if (caseCode != 200)
                    setResult(baseModel);
                break;
        }
    }

    @Override
    public void onError(Response<String> response, int caseCode) {
        // A missing exception, message or raw call is tolerated; any other failure is swallowed,
        // and then no result is sent at all.
        try {
            // Reports code -1 with the timeout text when the exception message contains "timeout"
            // in any case, and with the general request-error text otherwise; tag 200 sends
            // nothing.
            BaseModel baseModel = getBase();
            baseModel.code = -1;
            String error = response.body();
            int code = response.code();
            String messge = response.getException() != null ? response.getException().getLocalizedMessage() : null;
            LogUtil.e("HH", "FeedBack  onError " + (response.getRawCall() != null ? response.getRawCall().request().url().toString() : "") + " error ### " + error + ";tag = " + caseCode + " ;code = " + code);
            if (messge != null && messge.toLowerCase().contains("timeout")) {
                baseModel.msg = getString(R.string.text_time_out_error);
            } else
                baseModel.msg = getString(R.string.text_request_error);
            if (caseCode != 200)
                setResult(baseModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Receives the result of uploadLog: a link, an empty string or null, where the last two mean
     * no log was attached.
     */
    public interface UploadComplete {
        void complete(String logUrl);
    }

    /**
     * Gathers files from the app's Logging directory and the Bluetooth logger's directory, zips
     * them into Logging and returns that zip. It returns null when no log files are found or when
     * the file cannot be created, while errors during zipping are only printed.
     */
    private File createZipFile() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String date = format.format(new Date(System.currentTimeMillis()));
        File logFile = null;
        String apkRoot = ContextHolder.getContext().getFilesDir() + "/Logging";
        // The name is the current time in yyyy-MM-dd HH-mm-ss form followed by "_AD20Log.zip", so
        // two calls within the same second share a name.
        String zipName = date + "_AD20Log.zip";
        String BlueToothLogPath = BleConnector.getLogger().getLogFileDir();
        try {
            File file = new File(apkRoot + "");
            if (!file.exists()) {
                file.mkdirs();
            }
            ArrayList<File> itemFiles = new ArrayList<>();
            if (!TextUtils.isEmpty(apkRoot) && new File(apkRoot).exists()) {
                File[] itemFile = new File(apkRoot).listFiles();
                if (itemFile != null && itemFile.length > 0) {
                    // Leftover zips at the top level are deleted rather than zipped again; other
                    // files are kept, and each subdirectory adds only the files directly inside
                    // it, through getFile.
                    for (File itemF : itemFile) {
                        if (itemF.isFile()) {
                            if (itemF.getAbsolutePath().endsWith(".zip"))
                                itemF.delete();
                            else
                                itemFiles.add(itemF);
                        } else {
                            itemFiles.addAll(getFile(itemF));
                        }
                    }
                }
            }

            ArrayList<File> bluetoothFile = new ArrayList<>();
            if (!TextUtils.isEmpty(BlueToothLogPath) && new File(BlueToothLogPath).exists()) {
                File[] file1 = new File(BlueToothLogPath).listFiles();
                if (file1 != null && file1.length > 0) {
                    // Every entry of the Bluetooth log directory is taken, directories as well as
                    // files.
                    for (File file2 : file1) {
                        bluetoothFile.add(file2);
                    }
                }
            }
            if (itemFiles.size() > 0) {
                bluetoothFile.addAll(itemFiles);
            }
            // With nothing to zip the method logs that and returns null, so uploadLog reports no
            // attachment and AutoUpLoadLog posts without a file.
            if (bluetoothFile.size() <= 0) {
                BleConnector.getInstance().debugLog("APPLog", "日志文件Path = 》为空");
                return null;
            }
            for (File f : bluetoothFile) {
                BleConnector.getInstance().debugLog("APPLog", "日志文件Path = 》" + f.getAbsolutePath());
            }
            //存放压缩文件的位置
            ZipUtil.zipFile(bluetoothFile, apkRoot + File.separator + zipName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If zipping threw or wrote nothing, an empty file of this name is created so a File is
        // still returned; only a failed creation gives null.
        logFile = new File(apkRoot, zipName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return logFile;
    }

    /**
     * Returns a plain file as a one-element list, or deletes it if it is a zip; for a directory it
     * returns the files directly inside and skips nested directories.
     */
    private ArrayList<File> getFile(File itemF) {
        File[] files = null;
        ArrayList<File> resultes = new ArrayList<>();
        if (itemF != null) {
            if (itemF.isFile()) {
                if (itemF.getAbsolutePath().endsWith(".zip"))
                    itemF.delete();
                else
                    resultes.add(itemF);
            } else {
                files = itemF.listFiles();
                for (File childFile : files) {
                    if (childFile != null) {
                        if (childFile.isFile())
                            resultes.add(childFile);
                    }
                }
            }
        }
        return resultes;
    }


    /**
     * Sends a log-only feedback report in the background: "uncheck" false forces the log upload,
     * and tag 200 keeps onSuccess and onError from answering the page.
     */
    public void unLoadLog() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "3");
            jsonObject.put("content", "APP 主动上传日志");
            jsonObject.put("uncheck", false);
            benginHttp(Constants.feedbacked, jsonObject, 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the zipped logs with protocol, tag, vehicle and device fields and no page reply;
     * once the server accepts them, the zip and the Logging files are removed.
     */
    public void AutoUpLoadLog(final int tag) {
        File fileZip = createZipFile();
        OkGoHelper helper = new OkGoHelper();
        HttpParams params = new HttpParams();
        params.put("protocol", ObdNewManager.getInstance().getObdTypeCurrent(), new boolean[0]);
        params.put("tag", tag + "", new boolean[0]);
        // BING_CODE is the value HardwareMessage stores for "WCB_VehicleModelId"; both stored
        // values default to empty strings.
        params.put("vehicleId", "" + (String) SharedPreferencesHelper.getInstance().get("BING_CODE", ""), new boolean[0]);
        params.put("deviceId", (String) SharedPreferencesHelper.getInstance().get("SERIALNO", ""), new boolean[0]);
        // When no zip was made the fields are still posted, just without a file.
        if (fileZip != null) {
            params.put("file", fileZip);
        }
        helper.post(Constants.uploadDiagnosticLog, params, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                try {
                    String json = response.body();
                    UpdateModel updateModel = new Gson().fromJson(json, UpdateModel.class);
                    if (updateModel != null && updateModel.getCode() == 0) {
                        delFile(fileZip);
                        // The second argument passes whether the tag is 10011 to the directory
                        // cleanup.
                        FileUtil.deleteFilesInDir(ContextHolder.getContext().getFilesDir() + "/Logging", tag == 10011);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // On error only the zip is deleted, and the Logging files are kept.
                delFile(fileZip);
            }
        });
    }

    @Override
    public void Init(CallbackContext callbackContext) {

    }
}
