/*
 * Connects calls from the Cordova front end to the user's cached vehicles, the server API and the
 * OBD device reached over Bluetooth, and answers most calls through the base class's setResult
 * helpers. Requests sent through httpConnectUtil carry a numeric request code and come back to
 * onSuccess or onError on this object, which switch on that code to finish a call or start its
 * next step. OkGoHelper requests answer in their own callbacks instead. Binding (pre-bind request,
 * device BindVehicle, bind request) and device trip sync (read one record, upload it, delete it
 * from the device, repeat) keep their progress in instance fields, so one instance should run one
 * such flow at a time. A second trip path sends the unsent rows of the local travelNew table one
 * by one through travelList, and the catalogue queries open a DatabaseMaintainer on the installed
 * diagnosis database.
 */
package com.draronex.msg;

import android.text.TextUtils;
import android.util.Pair;

import com.peldatix.memcache.MyVehiclesCache;
import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.peldatix.obdcore.RefuelInfo;
import com.peldatix.obdcore.TLV88Array;
import com.peldatix.obdcore.TripRecordInfo;
import com.peldatix.obdcore.VehicleTravelModel;
import com.peldatix.obdcore.WCBTravelModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.BluetoothStateBroadcastReceive;
import com.draronex.common.Constants;
import com.draronex.common.ContextHolder;
import com.draronex.common.HttpConnectUtil;
import com.draronex.common.LanguageUtils;
import com.draronex.common.ObdProtocol;
import com.draronex.common.OkGoHelper;
import com.draronex.common.QueueHelper;
import com.draronex.common.db.DBManage;
import com.draronex.dblite.DatabaseMaintainer;
import com.draronex.dblite.DatabaseManager;
import com.draronex.dblite.OBDModel;
import com.draronex.model.BaseModel;
import com.draronex.model.Car;
import com.draronex.model.DIagnsisUpdataInfo;
import com.draronex.model.HttpBaseModel;
import com.draronex.model.InfoListModel;
import com.draronex.model.PluginModel;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.model.SystemModel;
import com.draronex.model.User;
import com.draronex.utils.DateUtil;
import com.draronex.utils.FileUtil;
import com.draronex.utils.KingSoftParasJson;
import com.draronex.utils.LogUtil;
import com.draronex.utils.MapUtil;
import com.draronex.utils.PulginUpdate;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.StringUtils;
import com.draronex.utils.TimerUtils;
import com.draronex.utils.UMManager;
import com.draronex.utils.VinUtil;
import com.ralmezo.ad10.BluetoothHelper;
import com.brivito.lib_third.util.EventBusUtils;
import com.brivito.lib_third.util.EventMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpResultCallback so that each httpConnectUtil request started here reports back to
 * onSuccess or onError with the request code passed at the call. A code that neither switch names
 * falls through to the default handling. On success that sends the raw response body with code 0,
 * and on error it sends code -1 with the time-out text. A new request code therefore needs its own
 * case in both methods if it should do anything else.
 */
public class VehicleMessage extends BaseMapMessage implements HttpConnectUtil.HttpResultCallback {

    /**
     * Count of device records uploaded and deleted in the current trip sync. WCB_syncTravel resets
     * it to 0, syncTravel adds it to recordInfo.iCout to choose the next record index, and the
     * stop checks compare it with iQuantity or with ten.
     */
    private int travelTimes = 0;
    /**
     * A single HttpConnectUtil serves every numbered request of this instance, so all replies
     * arrive at this object's onSuccess and onError.
     */
    private HttpConnectUtil httpConnectUtil = new HttpConnectUtil();
    /**
     * Trip sync mode taken from the front end's travelType. Mode 0 reads record index 0, 1 reads
     * at most ten records, 2 reads iQuantity records and 3 reads only the last record. Mode 3 also
     * makes setResultOK send nothing. Holds 1 until WCB_syncTravel overwrites it.
     */
    private int travelType = 1;
    /**
     * Device and vehicle ids from the last WCB_syncTravel call. changeData stamps them on every
     * record it builds, and the upload maps fall back to them when a record carries an empty id.
     */
    private String deviceId = "";
    private String vehicleId = "";
    /**
     * Vehicle id returned in the data field of the pre-bind reply (request 100). bindVci writes it
     * to the device, updataBindCarInfo posts it, and the request 105 reply returns it to the front
     * end.
     */
    private long vicCode = 0L;
    /**
     * Queue of unsent rows loaded from the travelNew table by upLoadTravel(). Its head is the
     * record currently being uploaded with request 110, and upLoadTravelAgain removes the head
     * once that request has answered, whether it succeeded or failed.
     */
    private List<WCBTravelModel.RecordsDTO> travelList = new ArrayList<>();

    /**
     * Static, so the guard is shared by every instance. It lets at most one background upload of
     * local-only cars run at a time. It is set before the thread starts and cleared in the
     * thread's finally block, so a failing upload cannot leave it stuck.
     */
    private static AtomicBoolean mSyncingData = new AtomicBoolean(false);

    /**
     * Milliseconds counted by the serial number polling timers. Each 500 ms tick adds 500, and the
     * 3000 limit is reached on the sixth tick.
     */
    private int runTime = 0;

    /**
     * Left empty: this message class needs no setup when it receives its callback context.
     */
    @Override
    public void Init(CallbackContext callbackContext) {

    }

    /**
     * Returns the current vehicle of the cached user. Code 0 means a vehicle was found, either as
     * the stored current vehicle or as the first car in the user's list. Code 1 means no user or
     * no cars.
     */
    public void getCurrentCar(JSONObject params) {
        String userJson = ACache.get(context).getAsString("user");

        String json;
        int code = 1;
        // Without a cached user the reply is code 1 with an empty object as data, not null.
        if (TextUtils.isEmpty(userJson)) {
            json = "{}";
        } else {
            User user = new Gson().fromJson(userJson, User.class);
            json = MyVehiclesCache.getInstance().getCurrentVehicle(user.userid);
            if (TextUtils.isEmpty(json)) {
                // When no current vehicle is stored, the first cached car is taken and saved as
                // current, so later calls find it directly. With an empty or null list, json keeps
                // the empty value from the cache and code stays 1.
                List<Pair<String, String>> carList = MyVehiclesCache.getInstance().getAllCars(user.userid);
                if (carList != null && !carList.isEmpty()) {
                    json = carList.get(0).second;
                    MyVehiclesCache.getInstance().setCurrentVehicle(user.userid, json);
                    code = 0;
                }
            } else {
                code = 0;
            }
        }


        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("code", code);

            // An empty vehicle text is sent as null data instead of being parsed, because new
            // JSONObject would throw on it.
            if (StringUtils.isNull(json)) {
                jsonResult.put("data", null);
            } else {
                jsonResult.put("data", new JSONObject(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setResult(jsonResult);
    }

    /**
     * Stores the front end's data object as the cached user's current vehicle. The reply is code 0
     * whether or not anything was stored, including when no user is cached.
     */
    public void setCurrentCar(JSONObject params) {
        String userJson = ACache.get(context).getAsString("user");
        if (!TextUtils.isEmpty(userJson)) {
            User user = null;
            try {
                user = new Gson().fromJson(userJson, User.class);
                // A missing data field makes optJSONObject return null, and the exception from
                // toString is caught below. The cache is then left unchanged.
                String vehicleJson = params.optJSONObject("data").toString();
                MyVehiclesCache.getInstance().setCurrentVehicle(user.userid, vehicleJson);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String json = "{\"code\":0}";
        setResult(json);
    }

    /**
     * Fetches the full car catalogue from the server in the requested language and passes its data
     * array on to the front end. When the network is unavailable it answers at once with code -100
     * and the retry text, without making a request.
     */
    public void getCars(JSONObject params) {

        LogUtil.e("HH", "WCB_getCars --> " + params);
        if (!isNetWorkAvailable()) {
            setBaseResult(-100, null, ContextHolder.getContext().getResources().getString(R.string.txt_net_retry));
            return;
        }

        // The language defaults to "en". A missing or unreadable data object is only logged, so
        // the request still goes out with that default.
        String lang = "en";
        try {
            JSONObject _data = params.getJSONObject("data");
            if (_data.has("lang"))
                lang = _data.getString("lang");
        } catch (Exception e) {
            e.printStackTrace();
        }

        new OkGoHelper().get(Constants.searchAllCars + "?lang=" + lang, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String jsonString = response.body();
                LogUtil.e("HH", "getCar --> " + jsonString);
                BleConnector.getInstance().debugLog("APPLog", "getCar 接口返回数据 》 " + jsonString);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    int code = jsonObject.getInt("code");
                    // On server code 0 the array is wrapped as flag true, code 0 and message "0"
                    // with the data, which is the same shape getAllCars builds from the local
                    // cache. Any other server code is sent back as the result code with an empty
                    // message.
                    if (code == 0) {
                        JSONArray dataValue = jsonObject.getJSONArray("data");
                        JSONObject jsonObjectDate = new JSONObject();
                        jsonObjectDate.put("flag", true);
                        jsonObjectDate.put("code", 0);
                        jsonObjectDate.put("message", "0");
                        if (dataValue != null) {
                            jsonObjectDate.put("data", dataValue);
                        }
                        setResult(jsonObjectDate);
                    } else {
                        setBaseResult(jsonObject.getInt("code"), "");
                    }
                } catch (Exception e) {
                    // A body that is not JSON, or that lacks code or data, ends in the generic
                    // error result rather than in a partial answer.
                    e.printStackTrace();
                    setResultError();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                setResultError();
            }
        });
    }

    /**
     * Builds the same flag/code/message/data envelope as getCars from the user's cached cars. A
     * null car list also clears the user's current vehicle, so getCurrentCar cannot keep returning
     * a car that has gone. A car text that is not JSON makes the whole method return null.
     */
    private JSONObject getAllCars(String userId) {
        List<Pair<String, String>> data = MyVehiclesCache.getInstance().getAllCars(userId);
        if (data == null) {
            MyVehiclesCache.getInstance().delCurrentVehicle(userId);
            return null;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("flag", true);
            json.put("code", 0);
            json.put("message", "0");
            JSONArray array = new JSONArray();
            for (Pair<String, String> _data : data) {
                array.put(new JSONObject(_data.second));
            }
            json.put("data", array);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * Brings the server's car list and the local cache together. When the user has no local cars,
     * every server car is written to the cache under its myuuid. When local cars exist, the server
     * list is not written. Instead a background thread posts each local car that has no server _id
     * to the addCar endpoint.
     */
    private static void syncAllCars(String userId, JSONArray arrayServer) {
        List<Car> listCar = new ArrayList<>();
        for (int i = 0; i < arrayServer.length(); i++) {
            try {
                String obj = arrayServer.getJSONObject(i).toString();
                Car _data = new Gson().fromJson(obj, Car.class);
                // Cars without a myuuid get a random UUID because the cache keys each car by that
                // value. Without it, addCar would have no key to store the car under.
                if (TextUtils.isEmpty(_data.getMyuuid())) {
                    _data.setMyuuid(UUID.randomUUID().toString());
                }
                listCar.add(_data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        List<Pair<String, String>> dataLocal = MyVehiclesCache.getInstance().getAllCars(userId);
        if (dataLocal == null || dataLocal.isEmpty()) {
            for (Car car : listCar) {
                MyVehiclesCache.getInstance().addCar(userId, car.getMyuuid(), new Gson().toJson(car));
            }
        } else {
            // compareAndSet is not used. The get and set are two separate steps, so the guard only
            // holds while calls come from a single thread.
            if (mSyncingData.get()) {
                return;
            }
            mSyncingData.set(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The list is read again inside the thread because the cache may have
                        // changed between scheduling the thread and running it.
                        List<Pair<String, String>> dataLocal = MyVehiclesCache.getInstance().getAllCars(userId);
                        for (Pair<String, String> _data : dataLocal) {
                            // A car counts as local-only when its parsed _id is empty. Those cars
                            // are posted one by one, blocking this thread on each response.
                            if (TextUtils.isEmpty(new Gson().fromJson(_data.second, Car.class).get_id())) {
                                okhttp3.Response response = new OkGoHelper().post(Constants.addCar, _data.second);
                                if (response != null && response.isSuccessful()) {
                                    try {
                                        String bodyString = response.body().string();
                                        JSONObject jsonObject = new JSONObject(bodyString);
                                        int code = jsonObject.getInt("code");
                                        if (code == 0) {
                                            JSONObject car = jsonObject.getJSONObject("data");
                                            // The server's copy of the car replaces the local one
                                            // under the same key. Its myuuid is first set to the
                                            // pair's key so the entry keeps its identity in the
                                            // cache.
                                            car.put("myuuid", _data.first);
                                            MyVehiclesCache.getInstance().addCar(userId, _data.first, car.toString());
                                        }
                                    } catch (IOException | JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    } finally {
                        // Cleared in finally so that an exception during the uploads still allows
                        // the next sync to run.
                        mSyncingData.set(false);
                    }
                }
            }).start();

        }
    }

    /**
     * Runs on its own thread, so a caller on the main thread is not blocked. It looks up the
     * protocol name for obdType and compares it with the current vehicle's standard. Only when
     * they differ does it update the current vehicle, the same car in the car list, and the
     * server.
     */
    public static void updateCarStandard(int obdType) {
        //通知服务器更新车辆标准
        new Thread(() -> {
            String standard = ObdProtocol.getProtocolByIndex(obdType);
            String userJson = ACache.get(MainApplication.getInstance()).getAsString("user");
            if (TextUtils.isEmpty(userJson))
                return;
            User user = new Gson().fromJson(userJson, User.class);
            String carJson = MyVehiclesCache.getInstance().getCurrentVehicle(user.userid);
            // Ends quietly when the index has no protocol name or when no current vehicle is
            // cached.
            if (TextUtils.isEmpty(standard) || TextUtils.isEmpty(carJson))
                return;
            try {
                // getString throws when the cached car has no standard field. The JSONException is
                // caught below, so such a car is never updated by this method.
                JSONObject jsonCar = new JSONObject(carJson);
                //服务器不需要更新
                if (standard.equals(jsonCar.getString("standard")))
                    return;
                jsonCar.put("standard", standard);
                String myuuid = jsonCar.optString("myuuid");
                //本地更新
                MyVehiclesCache.getInstance().setCurrentVehicle(user.userid, jsonCar.toString());
                //写入更新车辆列表
                MyVehiclesCache.getInstance().updateCar(user.userid, myuuid, jsonCar.toString());
                //这边是异步请求，所以异常不做特别处理
                new OkGoHelper().put(Constants.updateCarStandard, jsonCar, new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        String jsonResult = response.body();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * 在线扫描vin
     */
    public void OnlineScanVin(JSONObject params) {

        // Looks up a VIN on the server and, on server code 0, adds the protocol of the currently
        // detected OBD type as the data's standard before returning the whole reply. An
        // unrecognised VIN answers code 2 with the VIN as data. An offline device answers code
        // -100 at once.
        BaseModel baseModel = getBase();
        if (!isNetWorkAvailable()) {
            baseModel.code = -100;
            baseModel.msg = getString(R.string.text_network_isenable);
            setResult(baseModel);
            return;
        }
        String _vin = "";
        try {
            // If data cannot be read as a string, the VIN stays empty and the request still goes
            // out with an empty path suffix.
            _vin = params.getString("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String finalVin = _vin;
        new OkGoHelper().get(Constants.scanVin + _vin, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

                String json = response.body();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {


                        JSONObject data = jsonObject.getJSONObject("data");
                        // The standard is taken from the live OBD connection at the moment the
                        // reply arrives, not from the request, so it matches what addCar would
                        // store if called next.
                        data.put("standard", ObdProtocol.getProtocolByIndex(ObdNewManager.getInstance().getObdTypeCurrent()));

                        setResult(jsonObject);
                    } else
                        setBaseResult(2, finalVin, getString(R.string.text_select_fail));  //识别失败
                } catch (JSONException e) {
                    e.printStackTrace();
                    setResultError();
                }

            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                setHttpError(response);
            }
        });
    }

    /**
     * Only writes a code 0 result. No cache entry or server record is touched here.
     */
    public void delCar(JSONObject params) {

        LogUtil.e("HH", "WCB_delNewCar -come-> " + params);
        try {
            setBaseResult(0, null, "");
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(1, e.toString());
        }
    }

    /**
     * Writes the vehicle to the user's car list in the cache first, and then PUTs the same JSON to
     * the server under the car's _id. The reply is code 0 or 1 from the server's code, or the HTTP
     * error.
     */
    public void updateCar(JSONObject params) {

        try {
            String json = params.getJSONObject("data").toString();
            Car car = new Gson().fromJson(json, Car.class);
            // The generated myuuid is used only as the cache key. The json sent to the cache and
            // the server is the original text, so it does not contain the new myuuid.
            if (TextUtils.isEmpty(car.getMyuuid())) {
                car.setMyuuid(UUID.randomUUID().toString());
            }

            //写入更新车辆列表
            MyVehiclesCache.getInstance().updateCar(car.getUserid(), car.getMyuuid(), json);

            new OkGoHelper().put(Constants.updateCar + car.get_id(), json, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    String jsonResult = response.body();
                    // A body that Gson cannot parse throws inside the callback. This catch block
                    // does not cover it, because the callback runs later.
                    HttpBaseModel httpBaseModel = new Gson().fromJson(jsonResult, new TypeToken<HttpBaseModel<String>>() {
                    }.getType());
                    if (httpBaseModel.code == 0)
                        setBaseResult(0, "");
                    else
                        setBaseResult(1, "");
                }

                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    setHttpError(response);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    /**
     * Stamps the vehicle with the protocol of the currently connected OBD type and posts it as
     * request 103. Code 103 has no case in onSuccess, so the front end receives the raw server
     * body with code 0. Parse failures are only logged, and no result is sent for them.
     */
    public void addCar(JSONObject params) {
        LogUtil.e("HH", "addCar --> " + params);
        try {
            JSONObject jsonObject = params.getJSONObject("data");
            jsonObject.put("standard", ObdProtocol.getProtocolByIndex(ObdNewManager.getInstance().getObdTypeCurrent()));
            httpConnectUtil.postConnect(context, Constants.addNewCar, jsonObject, 103, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取诊断目录
     */
    public void getSystems() {
        // Runs on executorService. It builds one SystemModel per system in the diagnosis database,
        // and each model lists that system's subsystems as infoList entries. name and title both
        // get the system string.
        executorService.execute(() -> {
            String language = LanguageUtils.getLanguage();
            String url = DatabaseManager.installDatabase(context);
            // If installDatabase yields no path, the task ends without sending any result.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            DatabaseMaintainer maintainer = new DatabaseMaintainer(language, url);
            List<String> systems = maintainer.getSystems(0);

            // An empty catalogue answers code 1 "no data" and returns before the maintainer is
            // closed.
            if (systems == null || systems.size() == 0) {
                setBaseResult(1, "no data");
                return;
            }
            List<SystemModel> result = new ArrayList<>();
            for (String sys : systems) {
                SystemModel systemModel = new SystemModel();
                systemModel.name = sys;
                systemModel.title = sys;

                // A null subsystem list leaves the system's infoList empty, but the system is
                // still listed.
                List<String> subsystems = maintainer.getSubsystems(sys, 0);

                if (subsystems != null)
                    for (String ss : subsystems) {
                        InfoListModel infoListModel = new InfoListModel();
                        infoListModel.text = ss;
                        systemModel.infoList.add(infoListModel);
                    }
                result.add(systemModel);
            }
            maintainer.close();
            setBaseResult(result);
        });
    }

    /**
     * 根据子系统名称 获取故障码
     */
    public void getRecordsBySubSytem(JSONObject jsonObject) {
        // Runs on executorService and returns the OBD records of one subsystem. The data and prot
        // fields are optional: missing or null values fall back to an empty name and protocol 0.
        // Any exception, including a database failure, answers with the generic error.
        executorService.execute(() -> {
            try {
                String data = "";
                int prot = 0;

                if (!jsonObject.isNull("data"))
                    data = jsonObject.getString("data");
                if (!jsonObject.isNull("prot"))
                    prot = jsonObject.getInt("prot");


                String language = LanguageUtils.getLanguage();
                String url = DatabaseManager.installDatabase(context);
                DatabaseMaintainer maintainer = new DatabaseMaintainer(language, url);
                List<OBDModel> result = maintainer.getRecordsBySubSytem(data, prot);
                maintainer.close();
                setBaseResult(result);
            } catch (Exception e) {
                e.printStackTrace();
                setResultError();
            }
        });
    }

    /**
     * 获取子系统总数
     */
    public void getSubsystemCount() {
        // Runs on the calling thread, unlike the other catalogue queries.
        String language = LanguageUtils.getLanguage();
        // The empty string passed below counts across all subsystems. The count is sent before the
        // maintainer is closed.
        String url = DatabaseManager.installDatabase(context);
        DatabaseMaintainer maintainer = new DatabaseMaintainer(language, url);
        setBaseResult(maintainer.getSubsystemCount(""));
        maintainer.close();
    }

    /**
     * 获取扫描的故障清单
     */
    public void getScanCodeList() {
        // Runs on executorService. It asks the device for its stored trouble codes and looks each
        // code up in the diagnosis database with protocol 0. No codes answers code 1; otherwise it
        // answers with the matching records.
        executorService.execute(() -> {
            // The second element of the returned pair is cast unchecked to a list of code strings,
            // so a different element type would fail later with ClassCastException.
            List<String> result = (List<String>) ObdNewManager.getInstance()
                    .readTrobleCodeAmount((byte) 0x3, null).second;

            String language = LanguageUtils.getLanguage();
            String url = DatabaseManager.installDatabase(context);
            DatabaseMaintainer maintainer = new DatabaseMaintainer(language, url);
            if (result.size() == 0)
                setBaseResult(1, "no Code ");
            else {
                String[] _result = new String[result.size()];
                result.toArray(_result);
                List<OBDModel> model = maintainer.getRecordsByProtocolCodes(_result, 0);
                maintainer.close();
                setBaseResult(model);
            }
        });
    }

    //预绑定
    public void WCB_bindingVCIAndCar(JSONObject params) {
        // First step of binding. It posts the front end's data as request 100, and onSuccess then
        // reads vicCode from the reply and calls bindVci, which leads to request 105. Parse
        // failures are only logged.
        LogUtil.e("HH", "WCB_bindingVCIAndCar -x-> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            httpConnectUtil.postConnect(context, Constants.predictBindCar, _data, 100, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取C1序列号
     */
    public void WCB_GetDeviceId(JSONObject params) {
        // Answers the front end with the device serial number, code 0, or with code 1 after about
        // three seconds without one. Nothing is answered when Bluetooth is disconnected or there
        // is no OBD implementation.
        LogUtil.e("HH", "WCB_GetDeviceId -x-> " + params);
        try {
            if (BleConnector.getInstance().isConnected()) {
                if (ObdNewManager.getInstance().getObdImplment() == null) {
                    return;
                }

                // getSerialNo returns the value held when it returns. That is empty unless its
                // thread has already finished. The thread also writes SERIALNO to preferences,
                // which the timer below watches.
                String serialNo1 = getSerialNo();
                LogUtil.e("HH", "WCB_GetDeviceId --> serialNo1 = " + serialNo1 + ";");
                if (StringUtils.isNull(serialNo1)) {
                    runTime = 0;
                    TimerUtils.getInstance().cancel("TAG_WCB_getPluginVersion");
                    // The pending timer is cancelled first so that repeated calls do not run two
                    // pollers that share runTime. Example: with no serial, ticks at 500, 1000 …
                    // 3000 ms end on the sixth tick with the failure result.
                    TimerUtils.getInstance().interval("TAG_WCB_getPluginVersion", 500, new TimerUtils.TimerDoNext() {
                        @Override
                        public void doNext() {
                            runTime += 500;
                            String serialNo = (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
                            LogUtil.e("HH", "WCB_getPluginVersion --> runTime = " + runTime + ";serialNo = " + serialNo);
                            if (!StringUtils.isNull(serialNo)) {
                                TimerUtils.getInstance().cancel("TAG_WCB_getPluginVersion");
                                SharedPreferencesHelper.getInstance().put("SERIALNO", serialNo);
                                setBaseResult(0, serialNo, ContextHolder.getContext().getResources().getString(R.string.txt_serial_number_obtained_successfully));
                                BleCmdLogger.getInstance().writeLog("APPLog", " 前端获取序列号成功 = " + serialNo);
                            } else if (runTime >= 3000) {
                                //获取失败
                                TimerUtils.getInstance().cancel("TAG_WCB_getPluginVersion");
                                setBaseResult(1, "", ContextHolder.getContext().getResources().getString(R.string.txt_serial_number_obtained_fail));
                                BleCmdLogger.getInstance().writeLog("APPLog", " 前端获取序列号获取失败 = " + serialNo);
                            }
                        }
                    });
                } else {
                    BleCmdLogger.getInstance().writeLog("APPLog", " 前端获取序列号成功 = " + serialNo1);
                    setBaseResult(0, serialNo1, ContextHolder.getContext().getResources().getString(R.string.txt_serial_number_obtained_successfully));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //查询矢量通讯状态接口
    public void WCB_searchVCIState(JSONObject params) {
        // Asks the server whether the device can be unbound, as request 120. deviceId is required.
        // code is optional and defaults to empty, and both are put into the query unencoded.
        // Onsuccess unbinds the device when the reply's status is 1.
        LogUtil.e("HH", "WCB_searchVCIState -x-> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            String deviceId = _data.getString("deviceId");
            String code = "";
            if (_data.has("code"))
                code = _data.getString("code");
            httpConnectUtil.getConnect(context, Constants.searchDeviceInfo + "?deviceId=" + deviceId + "&code=" + code, 120, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //解绑
    public void WCB_unBindingVCIAndCar(JSONObject params) {
        // Posts the unbind request as request 101. The onSuccess case for 101 resets the Bluetooth
        // broadcast receiver and stops scanning, and then returns the raw reply. An offline device
        // answers code -100 without sending.
        LogUtil.e("HH", "WCB_unBindingVCIAndCar --> " + params);
        if (!isNetWorkAvailable()) {
            setBaseResult(-100, null, ContextHolder.getContext().getResources().getString(R.string.txt_net_retry));
            return;
        }

        try {
            JSONObject _data = params.getJSONObject("data");
            UMManager.getInstance().markOnEvent("resetCar");
            httpConnectUtil.postConnect(context, Constants.UnBingCar, _data, 101, this);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    //根据vin码查询是否匹配车辆
    public void WCB_SearchByVin(JSONObject params) {
        // Checks the VIN locally with VinUtil before asking the server, as request 102. A VIN that
        // fails the check answers code -101 and records a vinCheckFail event, and no request is
        // made.
        LogUtil.e("HH", "WCB_SearchByVin --> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            String _vin = _data.getString("vin");
            if (VinUtil.verify(_vin)) {
                httpConnectUtil.getConnect(context, Constants.searchByVin + "?vin=" + _vin, 102, this);
            } else {
                setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_wrong_format_of_vin_code));
                UMManager.getInstance().markOnEvent("vinCheckFail");
            }
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    /**
     * Fetches one trip's detail by id as request 111. With no case in onSuccess, the raw body is
     * returned with code 0.
     */
    public void WCB_getTravelDetail(JSONObject params) {
        LogUtil.e("HH", "WCB_getTravelDetail --> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            String id = _data.getString("id");
            httpConnectUtil.getConnect(context, Constants.getTravelDetail + id, 111, this);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    /**
     * Writes a vehicle id straight to the device, without the server pre-bind, and then signals
     * view initialisation through QueueHelper. On success no setResult call is made here.
     */
    public void WCB_BindingVCI(JSONObject params) {
        LogUtil.e("HH", "WCB_BindingVCI --> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            long id = _data.getLong("vehicleId");
            if (!BleConnector.getInstance().isConnected()) {
                setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
                return;
            }
            ObdNewManager.getInstance().getObdImplment().BindVehicle(id);
            QueueHelper.getInstance().notiViewInit(0, "05", true);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    /**
     * Record most recently sent by syncTravel. The request 121 reply uses its unitId to delete the
     * same record from the device and its deviceId to check that the same device is still
     * connected.
     */
    private WCBTravelModel.RecordsDTO tempDTO;

    /**
     * Only sets the cancel flag. The running sync checks it after each successful upload and
     * delete, so the record already in flight is still finished before the sync stops.
     */
    public void WCB_CancelSyncTravel(JSONObject params) {
        BleCmdLogger.getInstance().writeLog("APPLOG", "用户取消同步行程");
        SharedPreferencesHelper.getInstance().put("isCancelSyncTravel", true);
    }

    /**
     * Starts a trip sync from a fresh record summary and upload count.
     */
    public void WCB_syncTravel(JSONObject params) {
        // Also loads the device's TripRecordInfo into recordInfo and resets travelTimes before the
        // first record is read. An absent record summary, or a quantity of zero, ends at once
        // through setResultOK.
        LogUtil.e("HH", "WCB_syncTravel --> " + params);
        if (!BleConnector.getInstance().isConnected()) {
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_ble_disconnect));
            return;
        }

        try {
            travelTimes = 0;
            // A null OBD implementation throws here, and the catch answers with the sync failure
            // text.
            recordInfo = ObdNewManager.getInstance().getObdImplment().ReadTripRecordInfo();
            JSONObject _data = params.getJSONObject("data");
            travelType = _data.getInt("travelType");
            deviceId = _data.getString("deviceId");
            vehicleId = _data.getString("vehicleId");
            BleCmdLogger.getInstance().writeLog("APPLOG", "同步行程 recordInfo = " + new Gson().toJson(recordInfo) + ";" +
                    "data = " + _data.toString());

            if (recordInfo != null) {
                iQuantity = recordInfo.iQuantity;
                // Counts above 0xFFFF are folded. Example: 65541 gives 65541 % 256 = 5 plus (65541
                // / 65535 = 1) × 256, which is 261. 65535 itself is kept as it is.
                if (iQuantity > 0xFFFF) {
                    iQuantity = iQuantity % 0x100 + (iQuantity / 0xFFFF) * 0x100;
                }
                BleCmdLogger.getInstance().writeLog("APPLOG", "同步行程 iQuantity = " + iQuantity);
                if (iQuantity > 0) {
                    // The cancel flag is cleared only when a sync actually starts. A cancel left
                    // over from an earlier sync therefore does not stop this one.
                    SharedPreferencesHelper.getInstance().put("isCancelSyncTravel", false);
                    syncTravel();
                } else
                    setResultOK();

            } else
                setResultOK();
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_stroke_synchronization_fail));
        }
    }

    /**
     * Reads one device record chosen by travelType and travelTimes, converts it with changeData
     * and uploads it as request 121. The reply handler deletes the record from the device and
     * calls this method again, so the sync proceeds one record per round trip until a stop
     * condition calls setResultOK.
     */
    private void syncTravel() {

        if (!BleConnector.getInstance().isConnected()) {
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_ble_disconnect));
            return;
        }
        if (ObdNewManager.getInstance().getObdImplment() == null) {
            setBaseResult(-101, null, "");
            return;
        }

        // recordInfo is read again only when it is null. Repeated rounds reuse the summary from
        // the start of the sync, so the indexes stay relative to the same iCout.
        if (recordInfo == null)
            recordInfo = ObdNewManager.getInstance().getObdImplment().ReadTripRecordInfo();
        VehicleTravelModel travelModel = null;
        if (recordInfo != null) {
            // Mode 0 always reads index 0 and ends after one upload, because the 121 handler stops
            // when travelType is 0 or less.
            if (travelType == 0) {
                travelModel = ObdNewManager.getInstance().getObdImplment().ReadTripRecordData(0);
            } else if (travelType == 1) {
                // Mode 1 caps the sync at ten records. Example: iQuantity 25 stops once
                // travelTimes reaches 10, while iQuantity 4 stops after 4. With iCout 7 the reads
                // go to indexes 7, 8, 9 and so on.
                if (iQuantity > 10 && travelTimes >= 10) {
                    setResultOK();
                    return;
                } else if (iQuantity <= 10 && travelTimes >= iQuantity) {
                    setResultOK();
                    return;
                }
                travelModel = ObdNewManager.getInstance().getObdImplment().ReadTripRecordData(recordInfo.iCout + travelTimes);
            } else if (travelType == 2) {
                // Mode 2 reads every counted record: travelTimes runs from 0 to iQuantity - 1
                // before setResultOK.
                if (travelTimes >= iQuantity) {
                    setResultOK();
                    return;
                }
                travelModel = ObdNewManager.getInstance().getObdImplment().ReadTripRecordData(recordInfo.iCout + travelTimes);
            } else if (travelType == 3) {
                // Mode 3 reads only the last record, iCout + iQuantity - 1 from the device summary
                // (for example iCout 7 and quantity 4 give index 10). Because this uses the
                // summary's unfolded quantity, it can differ from the folded iQuantity field.
                travelModel = ObdNewManager.getInstance().getObdImplment().ReadTripRecordData(recordInfo.iCout + recordInfo.iQuantity - 1);
            }

            // A device read that returns nothing ends the sync as completed, not as failed.
            if (travelModel != null) {
                WCBTravelModel.RecordsDTO recordsDTO = changeData(travelModel, (int) (recordInfo.iCout + travelTimes));
                // Saved before the upload so the asynchronous 121 reply can find the record it
                // must delete.
                tempDTO = recordsDTO;
                upLoadTravel(recordsDTO);
            } else
                setResultOK();
        }
    }


    private int iCout;
    /**
     * Record count of the current sync after the folding in WCB_syncTravel. It serves as the stop
     * limit for modes 1 and 2 and as the progress denominator.
     */
    private int iQuantity;
    /**
     * Trip summary read from the device at sync start. syncTravel reloads it only when it is null.
     */
    private TripRecordInfo recordInfo;

    /**
     * Asks the server for one page of trips in a month, as request 107. A current-millisecond time
     * parameter is appended to each request, and the raw body is returned through the default
     * success handling.
     */
    public void WCB_syncTravelByMonth(JSONObject params) {

        try {
            JSONObject _data = params.getJSONObject("data");
            int limit = _data.getInt("limit");
            String month = _data.getString("month");
            int page = _data.getInt("page");
            httpConnectUtil.getConnect(context, Constants.getTravelByMonth + "?limit=" + limit + "&month=" + month + "&page=" + page + "&time=" + System.currentTimeMillis(), 107, this);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    /**
     * 获取行程分析数据
     */
    public void WCB_getTravelAnalysis(JSONObject params) {
        LogUtil.e("HH", "WCB_getTravelAnalysis COME");
        // Takes no parameters. Request 106 returns the server's trip analysis as the raw body with
        // code 0.
        httpConnectUtil.getConnect(context, Constants.getTravelByMonthAnalysis, 106, this);
    }

    /**
     * 根据序列号获取插件最新版本
     *
     * @param params 序列号，为空时从设备读取
     */
    public void WCB_getPluginVersion(String params) {

        // Gets a serial number, from the argument or from the device, and passes it to
        // checkPluginVersion, which stores the server's firmware record under PLUGIN_MODEL through
        // request 115. No result is sent to the front end from this path. When the serial number
        // comes from the device, the device UTC time is set first.
        LogUtil.e("HH", "WCB_getPluginVersion --> come");
        //1 获取插件序列号  2 去服务器获取最新版本
        try {
            if (!StringUtils.isNull(params)) {
                checkPluginVersion(params);
            } else {
                if (BleConnector.getInstance().isConnected()) {
                    if (ObdNewManager.getInstance().getObdImplment() == null) {
                        return;
                    }
                    String serialNo1 = getSerialNo();
                    LogUtil.e("HH", "WCB_getPluginVersion --> serialNo1 = " + serialNo1 + ";");
                    // Same polling as WCB_GetDeviceId, under its own timer tag so the two pollers
                    // can run side by side. This one also calls getSerialNo again on every tick,
                    // starting a new read thread each time.
                    if (StringUtils.isNull(serialNo1)) {
                        runTime = 0;
                        TimerUtils.getInstance().cancel("WCB_getPluginVersion");
                        TimerUtils.getInstance().interval("WCB_getPluginVersion", 500, new TimerUtils.TimerDoNext() {
                            @Override
                            public void doNext() {
                                runTime += 500;
                                String sn = (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
                                LogUtil.e("HH", "WCB_getPluginVersion --> runTime = " + runTime + "; sn = " + sn);
                                // Once the preference holds a serial, runTime is forced to 4000
                                // after the timer is cancelled. Any tick that still runs then
                                // takes the over-limit path instead of checking again.
                                if (!StringUtils.isNull(sn)) {
                                    setUtcTime();
                                    SharedPreferencesHelper.getInstance().put("SERIALNO", sn);
                                    BleCmdLogger.getInstance().writeLog("APPLog", "固件升级-》获取序列号 = " + sn);
                                    checkPluginVersion(sn);
                                    TimerUtils.getInstance().cancel("WCB_getPluginVersion");
                                    runTime = 4000;
                                } else {
                                    String serialNo = getSerialNo();
                                    LogUtil.e("HH", "WCB_getPluginVersion --> runTime = " + runTime + ";serialNo = " + serialNo);
                                    // The timer stops at 3000 ms or as soon as a direct read
                                    // returns a serial. In the second case the serial is checked
                                    // right away below.
                                    if (runTime >= 3000 || !StringUtils.isNull(serialNo)) {
                                        TimerUtils.getInstance().cancel("WCB_getPluginVersion");
                                    }
                                    if (!StringUtils.isNull(serialNo)) {
                                        TimerUtils.getInstance().cancel("WCB_getPluginVersion");
                                        setUtcTime();
                                        BleCmdLogger.getInstance().writeLog("APPLog", "固件升级-》获取序列号 = " + serialNo);
                                        checkPluginVersion(serialNo);
                                    } else {
                                        BleCmdLogger.getInstance().writeLog("APPLog", "固件升级-》获取序列号为空");
                                    }
                                }
                            }
                        });
                    } else {
                        setUtcTime();
                        checkPluginVersion(serialNo1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取c1序列号
     *
     * @return 序列号
     */
    private String getSerialNo() {
        // Reads the serial number on a new thread and writes it to the SERIALNO preference. The
        // method returns the array slot without waiting for the thread, so the result is empty
        // unless the read has already finished. The polling callers therefore fall back to the
        // preference.
        final String[] serialNo = {""};
        new Thread(new Runnable() {
            @Override
            public void run() {
                serialNo[0] = ObdNewManager.getInstance().getObdImplment().getSerialNo();
                SharedPreferencesHelper.getInstance().put("SERIALNO", serialNo[0]);
            }
        }).start();
        return serialNo[0];
    }


    /**
     * 检查插件版本
     *
     * @param serialNo 序列号
     */
    private void checkPluginVersion(String serialNo) {
//        通过序列号向服务器请求固件升级Uri
        SharedPreferencesHelper.getInstance().put("SERIALNO", serialNo);
        // Stores the serial number before asking for the firmware record, so WCB_reportVciVersion
        // can use it later when called without one. The serial number goes into the query
        // unencoded.
        httpConnectUtil.getConnect(context, Constants.getPluginVersion + "?deviceId=" + serialNo, 115, this);
    }

    /**
     * 油门节气门复位
     */
    public void WCB_throttleUpload(JSONObject params) {

        LogUtil.e("HH", "WCB_throttleUpload --> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            // Posts the throttle reset data as request 128. The raw reply is returned with code 0,
            // and a data field that cannot be read answers code -101.
            httpConnectUtil.postConnect(context, Constants.throttleUpload, _data, 128, this);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    //根据车辆id获取车辆节气门复位的信息
    public void WCB_throttleRecord(JSONObject params) {

        LogUtil.e("HH", "WCB_throttleRecord --> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            long id = _data.getLong("vehicleId");
            // vehicleId must parse as a long, otherwise code -101 is returned. It is appended to
            // the path for request 117.
            httpConnectUtil.getConnect(context, Constants.throttleRecord + id, 117, this);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    public void WCB_updateNewCar(JSONObject params) {
        LogUtil.e("HH", "updateNewCar --> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            // Posts the edited vehicle as request 119. The raw reply is returned through the
            // default success handling.
            httpConnectUtil.postConnect(context, Constants.updateNewCar, _data, 119, this);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    public void WCB_WriteLog(JSONObject params) {
        try {

            // data must be a plain string. It is written to the device debug web log under the
            // WcbLog tag.
            String log = params.getString("data");
            BleConnector.getInstance().debugWebLog("WcbLog", log);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void WCB_UpLoadLog(JSONObject params) {
        try {
            JSONObject data = params.getJSONObject("data");
            int errorCode = data.getInt("errorCode");
            BleConnector.getInstance().debugLog("WcbLog", "上报错误日志 errorCode = " + errorCode);
            // Hands the front end's errorCode to EventBus as event 1001, so a subscriber elsewhere
            // reacts to it. This method only logs the error code.
            EventBusUtils.post(new EventMessage<>(1001, errorCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传前端解析固件版本信息
     */
    public void WCB_reportVciVersion(String serialNo, String vci) {

        // Reports the firmware version to the server as request 125, which is answered silently in
        // both callbacks. When vci is empty, the version is read from the PLUGIN_MODEL preference,
        // skipping the "-1" that request 115 stores when no firmware record exists.
        LogUtil.e("HH", "WCB_reportVciVersion --> serialNo = " + serialNo + ";vciVersion = " + vci);
        try {
            JSONObject _data = new JSONObject();
            String version = vci;
            if (StringUtils.isNull(vci)) {
                version = "";
                String pluginModel = (String) SharedPreferencesHelper.getInstance().get("PLUGIN_MODEL", "");
                if (!StringUtils.isNull(pluginModel) && !pluginModel.equals("-1")) {
                    PluginModel model = (PluginModel) KingSoftParasJson.getObjectByJson(pluginModel, PluginModel.class);
                    if (model != null) {
                        version = model.getVersion();
                    }
                }
            }

            _data.put("version", version);


            // An empty serialNo falls back to the SERIALNO preference, which checkPluginVersion
            // and the serial readers keep up to date.
            if (StringUtils.isNull(serialNo))
                serialNo = (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
            // The post is sent only when both vci and the serial number are non-empty. When vci
            // was empty, the version from PLUGIN_MODEL is put into _data but not sent.
            if (!StringUtils.isNull(vci) && !StringUtils.isNull(serialNo)) {
                _data.put("deviceId", serialNo);
                httpConnectUtil.postConnect(context, Constants.reportDeviceVersion, _data, 125, this);
                // PLUGIN_MODEL is emptied after the post is queued, whatever the server answers.
                SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 相关数据统计
     */
    public void WCB_Statistical_Data(JSONObject params) {
        LogUtil.e("HH", "WCB_Statistical_Data --> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            if (_data.has("key") && !StringUtils.isNull(_data.getString("key")) && _data.has("other")) {
                String other = _data.getString("other");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the map as request 126, whose replies and errors are both ignored. key is not used,
     * and a null map sends nothing.
     */
    public void Statistical_Data(String key, HashMap<String, String> other) {
        if (other != null) {
            JSONObject data1 = new JSONObject(other);
            httpConnectUtil.postConnect(context, Constants.StatisticalData, data1, 126, this);
        }
    }

    /**
     * 编程时前端通知vci连接的蓝牙mac地址
     */
    public void WCB_connectMac(JSONObject params) {
        // Saves the front end's MAC address to mac.txt in the MAC path, or deletes that file when
        // the address is empty. The temporary MAC in SharedUtils is cleared in both cases. No
        // result is sent.
        LogUtil.e("HH", "WCB_connectMac --> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            String mac = _data.getString("mac");
            BleConnector.getInstance().debugLog("APPLog", "前端设置mac地址 mac -》" + mac);
            if (StringUtils.isNull(mac)) {
                SharedUtils.setTempMAC("");
                String path = FileUtil.getInstance().getMacPath();
                if (new File(path + "/mac.txt").exists()) {
                    new File(path + "/mac.txt").delete();
                }
            } else {
                SharedUtils.setTempMAC("");
                FileUtil.getInstance().saveFile(mac, FileUtil.getInstance().getMacPath() + "/mac.txt");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动节气门复位
     */
    public void WCB_airThrottle(JSONObject params) {
        // Sends a fixed throttle valve query to the device and returns its reply text as data with
        // code 0. When Bluetooth is disconnected it answers code -1 with "ble is disConnect!".
        LogUtil.e("HH", "WCB_airThrottle --> " + params);
        try {
            BaseModel baseModel = getBase();
            baseModel.code = 0;
            if (BleConnector.getInstance().isConnected()) {
                if (ObdNewManager.getInstance() != null) {
                    String _data1 = ObdNewManager.getInstance().queryThrottleValve("0xF4,0x11,0x00,0x00");
                    LogUtil.e("HH", "->节气门--》 " + _data1);
                    baseModel.data = _data1;
                    setResult(baseModel);
                }
            } else {
                baseModel.code = -1;
                baseModel.msg = "ble is disConnect!";
            }
            setResult(baseModel);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    //获取数据流
    public void WCB_GetDataStream(JSONObject params) {
        LogUtil.e("HH", "WCB_GetDataStream --> " + params);
        try {
            // Reads one data stream value by id. code selects the query variant and defaults to 2.
            // Only 2 and 4 query the device, so any other code returns empty data with code 0. An
            // empty id answers code -101 with the empty id message.
            JSONObject _data = params.getJSONObject("data");
            String id = _data.getString("id");
            int code = 2;
            if (_data.has("code"))
                code = _data.getInt("code");
            if (!StringUtils.isNull(id)) {
                BaseModel baseModel = getBase();
                baseModel.code = 0;
                if (BleConnector.getInstance().isConnected()) {
                    if (ObdNewManager.getInstance() != null) {
                        String data = "";
                        if (code == 2) {
                            data = ObdNewManager.getInstance().queryThrottleValve(id, (byte) 2);
                        } else if (code == 4) {
                            data = ObdNewManager.getInstance().queryThrottleValve(id, (byte) 4);
                        }
                        LogUtil.e("HH", "-DataStream--》 " + data);
                        baseModel.data = data;
                        setResult(baseModel);
                    }
                } else {
                    baseModel.code = -1;
                    baseModel.msg = "ble is disConnect!";
                }
                setResult(baseModel);
            } else {
                setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_data_flow_id_is_null));
            }

        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    //设置电池检测超时
    public void WCB_SetBatDetection(JSONObject params) {
        // Sets the device's battery detection timeout to the given id value. A false return
        // becomes code 1, and a disconnected device becomes code -1.
        LogUtil.e("HH", "WCB_SetBatDetection --> " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            int id = _data.getInt("id");
            BaseModel baseModel = getBase();
            baseModel.code = 0;
            if (BleConnector.getInstance().isConnected()) {
                if (ObdNewManager.getInstance() != null) {
                    boolean isRight = ObdNewManager.getInstance().getObdImplment().SetBatDetectionTimeout(id);
                    LogUtil.e("HH", "-isRight--》 " + isRight);
                    if (!isRight)
                        baseModel.code = 1;
                    baseModel.data = "";
                    setResult(baseModel);
                }
            } else {
                baseModel.code = -1;
                baseModel.msg = "ble is disConnect!";
            }
            setResult(baseModel);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    //设置车辆的当前里程接口
    public void WCB_SetMileage(JSONObject params) {
        LogUtil.e("HH", "WCB_SetMileage --> " + params);
        BleConnector.getInstance().debugLog("APPLog", "设置里程结果开始 jsonObject = " + params);
        try {
            JSONObject _data = params.getJSONObject("data");
            // mileage must parse as a long, otherwise code -101 is returned. Each outcome is also
            // written to the device debug log under APPLog.
            long mileage = _data.getLong("mileage");
            BaseModel baseModel = getBase();
            baseModel.code = 0;
            if (BleConnector.getInstance().isConnected()) {
                if (ObdNewManager.getInstance() != null) {
                    boolean status = ObdNewManager.getInstance().getObdImplment().SetMileage(mileage);
                    BleConnector.getInstance().debugLog("APPLog", "设置里程结果 = " + status);
                    if (!status)
                        baseModel.code = 1;
                    baseModel.data = "";
                    setResult(baseModel);
                }
            } else {
                baseModel.code = -1;
                baseModel.msg = "ble is disConnect!";
                BleConnector.getInstance().debugLog("APPLog", "设置里程 蓝牙未连接");
            }
            setResult(baseModel);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
            BleConnector.getInstance().debugLog("APPLog", "设置里程 参数解析异常");
        }
    }


    public void WCB_GetMinVoltage(JSONObject params) {
        LogUtil.e("HH", "WCB_GetMinVoltage --> " + params);
        try {
            BaseModel baseModel = getBase();
            baseModel.code = 0;
            if (BleConnector.getInstance().isConnected()) {
                if (ObdNewManager.getInstance() != null) {
                    // Returns the device's minimum voltage as an int in data. No scaling or unit
                    // conversion is done here.
                    int voltage = ObdNewManager.getInstance().getObdImplment().GetMinVoltage();
                    LogUtil.e("HH", "-voltage--》 " + voltage);
                    baseModel.data = voltage;
                    setResult(baseModel);
                }
            } else {
                baseModel.code = -1;
                baseModel.msg = "ble is disConnect!";
            }
            setResult(baseModel);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    /**
     * 获取plugin加油信息
     */
    public void WCB_GetRefuel(JSONObject params) {
        LogUtil.e("HH", "WCB_GetRefuel --> " + params);
        try {
            BaseModel baseModel = getBase();
            baseModel.code = 0;
            if (BleConnector.getInstance().isConnected()) {
                if (ObdNewManager.getInstance() != null) {
                    // A null refuel reply is only logged. The result then still goes out with code
                    // 0 and the data the base model already held.
                    RefuelInfo refuelInfo = ObdNewManager.getInstance().getObdImplment().GetRefuel();
                    if (refuelInfo != null) {
                        LogUtil.e("HH", "-RefuelInfo--》 " + new Gson().toJson(refuelInfo));
                        baseModel.data = refuelInfo.getData();
                        setResult(baseModel);
                    } else {
                        LogUtil.e("HH", "-RefuelInfo--》 is null ");
                    }
                }
            } else {
                baseModel.code = -1;
                baseModel.msg = "ble is disConnect!";
            }
            setResult(baseModel);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    /**
     * 获取车辆信息
     */
    public void WCB_GetCarInfo(JSONObject params) {
        LogUtil.e("HH", "WCB_GetCarInfo --> " + params);

        // Runs on executorService because reading the vehicle data blocks on the device. The
        // TLV88Array itself becomes data and is serialised by setResult.
        executorService.execute(() -> {

            try {
                BaseModel baseModel = getBase();
                baseModel.code = 0;
                if (BleConnector.getInstance().isConnected()) {
                    if (ObdNewManager.getInstance() != null) {
                        TLV88Array v88 = (TLV88Array) ObdNewManager.getInstance().getObdImplment().GetVehicleCds();
                        if (v88 != null) {
                            LogUtil.e("HH", "-WCB_GetCarInfo--》 " + new Gson().toJson(v88));
                            baseModel.data = v88;
                            setResult(baseModel);
                        } else {
                            LogUtil.e("HH", "-WCB_GetCarInfo--》 is null ");
                        }
                    }
                } else {
                    baseModel.code = -1;
                    baseModel.msg = "ble is disConnect!";
                }
                setResult(baseModel);
            } catch (Exception e) {
                e.printStackTrace();
                setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
            }
        });
    }

    public void WCB_ClearFuelRecord(JSONObject params) {
        LogUtil.e("HH", "WCB_ClearFuelRecord --> " + params);
        try {
            // Data is set to empty before the device call, so the answer carries no payload. A
            // failed clear becomes code 1 and a disconnected device code -1, and it is answered
            // exactly once.
            BaseModel baseModel = getBase();
            baseModel.code = 0;
            baseModel.data = "";
            if (BleConnector.getInstance().isConnected()) {
                if (ObdNewManager.getInstance() != null) {
                    boolean isClear = ObdNewManager.getInstance().getObdImplment().ClearFuelRecord();
                    LogUtil.e("HH", "-WCB_ClearFuelRecord--》  " + isClear);
                    if (!isClear)
                        baseModel.code = 1;
                }
            } else {
                baseModel.code = -1;
                baseModel.msg = "ble is disConnect!";
            }
            setResult(baseModel);
        } catch (Exception e) {
            e.printStackTrace();
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_parameter_parsing_exception));
        }
    }

    public void WCB_startDiagnosis(JSONObject params) {
        LogUtil.e("HH", "WCB_startDiagnosis --> " + params);
        // Starts device diagnosis only when PulginUpdate.isBluthVersionOK passes. The stop method
        // below uses the same check. No result is sent by either.
        if (PulginUpdate.isBluthVersionOK()) {
            ObdNewManager.getInstance().getObdImplment().startDiag();
        }

    }

    public void WCB_stopDiagnosis(JSONObject params) {
        LogUtil.e("HH", "WCB_stopDiagnosis --> " + params);
        if (PulginUpdate.isBluthVersionOK()) {
            ObdNewManager.getInstance().getObdImplment().stopDiag();
        }

    }

    /**
     * Central success handler for httpConnectUtil requests. It starts from code 0 with the raw
     * body as data. Cases that return send their own answer or none, while cases that break, and
     * codes with no case, end in the final setResult of that base model. Cases 110 and 121 chain
     * the next trip upload instead of answering.
     */
    @Override
    public void onSuccess(Response<String> response, int requestCode) {
        String json = "";
        BaseModel baseModel = getBase();
        baseModel.code = 0;
        // A null response leaves json empty. Case handlers that parse it then throw, and the
        // exception is caught in each case.
        if (response != null) {
            json = response.body();
            LogUtil.e("HH", "onSuccess =》 tag = " + requestCode + ";json => " + json);
            BleConnector.getInstance().debugLog("APPLog", "VehicleMessage -》json = " + json + ";tag");
            baseModel.data = json;
        }
        switch (requestCode) {
            // Pre-bind reply. On code 0, vicCode is taken from data and bindVci answers later. Any
            // other code, or a parse failure, breaks out and returns the raw body with code 0,
            // leaving it to the front end to read the server's code.
            case 100:
                LogUtil.e("HH", "预绑定接口成功 --》");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        vicCode = jsonObject.getLong("data");
                        LogUtil.e("HH", "预绑定接口成功 --》vicCode = " + vicCode);
                        bindVci();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The unbind reply resets the Bluetooth state receiver's parameters and stops scanning
            // before returning the raw reply.
            case 101:
                new BluetoothStateBroadcastReceive().initPrams();
                BluetoothHelper.getInstance().stopScan();
                break;
            // A non-zero server code only records a vinResolutionFail event. The raw reply still
            // goes back with code 0.
            case 102:
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if (code != 0) {
                        UMManager.getInstance().markOnEvent("vinResolutionFail");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Bind reply. On code 0, data is replaced by vicCode so the front end learns the bound
            // vehicle id. Otherwise the code becomes 1, with the raw body still as data.
            case 105:
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        jsonObject.put("data", vicCode);
                        baseModel.data = jsonObject.toString();
                    } else {
                        baseModel.code = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Reply to a travelNew upload. A device record is deleted only when the device is
            // connected and its stored serial equals the record's deviceId. The upLoadTravelAgain
            // flag says whether that delete succeeded, and so whether the local row is re-inserted
            // as uploaded or just removed.
            case 110:
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // With an empty queue nothing happens, and the case returns without
                        // answering the front end.
                        if (travelList != null && travelList.size() > 0 && travelList.get(0) != null) {
                            if (BleConnector.getInstance().isConnected()) {
                                String serialNo = (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
                                if (!StringUtils.isNull(serialNo) && serialNo.equals(travelList.get(0).getDeviceId())) {
                                    boolean sp = ObdNewManager.getInstance().getObdImplment().DeleteTripRecordData(travelList.get(0).getUnitId(), 0x01);
                                    LogUtil.e("HH", "删除序列号 " + sp + ";unitid = " + travelList.get(0).getUnitId());
                                    if (sp) {
                                        upLoadTravelAgain(true);
                                    } else
                                        upLoadTravelAgain(false);
                                } else {
                                    upLoadTravelAgain(false);
                                }
                            } else {
                                upLoadTravelAgain(false);
                            }

                        }
                    } else {
                        upLoadTravelAgain(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            // Stores the firmware record in the PLUGIN_MODEL preference, or "-1" when the server's
            // data is empty or its code is non-zero. WCB_reportVciVersion treats "-1" as having no
            // record. Nothing is sent to the front end.
            case 115:
                if (!StringUtils.isNull(json)) {

                    BleCmdLogger.getInstance().writeLog("APPLog", "固件升级-》服务器固件版本信息 = " + json);
                    try {
                        JSONObject data = new JSONObject(json);
                        int code = data.getInt("code");
                        if (code == 0) {
                            if (!StringUtils.isNull(data.getString("data")))
                                SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", data.getString("data"));
                            else
                                SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", "-1");
                        } else {
                            SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", "-1");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            // Request code 1916 answers code -100 with the network unavailable text.
            case 1916:
                setBaseResult(-100, null, getString(R.string.text_network_isenable));
                return;
            // Reply to a device trip upload from syncTravel. Only a code 0 reply for the same
            // connected device, followed by a successful delete of the record from the device,
            // lets the sync go on. Each other outcome ends it through setResultOK, which reports
            // completion, not failure.
            case 121:
                //成功上传行程信息到接口
                try {

                    BleCmdLogger.getInstance().writeLog("APPLog", "新行程逻辑上传服务器成功 " + json + ";蓝牙状态 = " + BleConnector.getInstance().isConnected());
                    JSONObject jsonObject = new JSONObject(json);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        if (BleConnector.getInstance().isConnected() && tempDTO != null) {
                            String serialNo = (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
                            // tempDTO's deviceId is the one the front end gave to WCB_syncTravel.
                            // The sync therefore continues only while the stored SERIALNO matches
                            // it, which is how a change of device is detected.
                            if (!StringUtils.isNull(serialNo) && serialNo.equals(tempDTO.getDeviceId())) {

                                boolean sp = ObdNewManager.getInstance().getObdImplment().DeleteTripRecordData(tempDTO.getUnitId(), 0x01);
                                //添加重试机制
                                BleCmdLogger.getInstance().writeLog("APPLog", "删除设备行程记录 sp = " + sp);
                                // The delete is tried at most four times in all: once here and up
                                // to three retries, stopping at the first success.
                                if (sp == false) {
                                    for (int i = 0; i < 3; i++) {
                                        sp = ObdNewManager.getInstance().getObdImplment().DeleteTripRecordData(tempDTO.getUnitId(), 0x01);
                                        if (sp) {
                                            break;
                                        }
                                    }
                                }
                                if (sp == true) {
                                    if (travelType == 3) {
                                        setResultOK();
                                        return;
                                    }
                                    // Mode 0 stops after one record.
                                    if (travelType <= 0) {
                                        setResultOK();
                                        return;
                                    }
                                    // The cancel flag from WCB_CancelSyncTravel is checked only
                                    // here, after the current record has been uploaded and
                                    // deleted.
                                    if ((Boolean) SharedPreferencesHelper.getInstance().get("isCancelSyncTravel", false)) {
                                        setResultOK();
                                        return;
                                    }
                                    travelTimes = travelTimes + 1;

                                    DIagnsisUpdataInfo diagnsisUpdataInfo = new DIagnsisUpdataInfo();
                                    if (MainApplication.subscribeMessageCallBack != null && iQuantity != 0) {
                                        // Progress is travelTimes × 100 / iQuantity, formatted by
                                        // df and followed by "&travelTimes&iQuantity". Example: 3
                                        // of 12 passes 25.0 to df, then "&3&12". The iQuantity
                                        // check keeps this from dividing by zero.
                                        diagnsisUpdataInfo.setProgress(df.format((double) travelTimes * 100 / iQuantity) + "&" + travelTimes + "&" + iQuantity);
                                        sendDiagProgress(10005, diagnsisUpdataInfo);
                                    }
                                    // Recursion through the asynchronous reply: syncTravel sends
                                    // the next upload, and its reply returns here.
                                    syncTravel();
                                } else {
                                    BleCmdLogger.getInstance().writeLog("APPLog", "删除设备记录失败，停止同步行程");
                                    setResultOK();
                                }
                            } else {
                                //检测到链接设备变改,停止同步
                                BleCmdLogger.getInstance().writeLog("APPLog", "链接设备被改变暂停同步行程");
                                setResultOK();
                            }
                        } else {
                            BleCmdLogger.getInstance().writeLog("APPLog", "ble not connect or tempDTO is null");
                            setResultOK();
                        }
                    } else {
                        BleCmdLogger.getInstance().writeLog("APPLog", "上传行程服务器返回失败");
                        setResultOK();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setResultOK();
                }
                return;
            // Reply to the unbind check. Status 1 unbinds the vehicle on the device and answers
            // code 0. A non-zero server code, empty data, another status or a parse failure
            // answers code -1.
            case 120:
                try {
                    JSONObject jsonobj = new JSONObject(json);
                    if (jsonobj.getInt("code") == 0) {
                        String data = jsonobj.getString("data");
                        if (!StringUtils.isNull(data)) {
                            JSONObject jsonobject = new JSONObject(data);
                            int status = jsonobject.getInt("status");
                            if (status == 1) {
                                //可解绑
                                ObdNewManager.getInstance().getObdImplment().unBindVehicle();
                                baseModel.code = 0;
                            } else {
                                baseModel.code = -1;
                            }

                        } else {
                            baseModel.code = -1;
                        }
                    } else {
                        baseModel.code = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    baseModel.code = -1;
                }
                break;

            // Requests 125 and 126 return without answering, since no front end call waits on
            // them.
            case 125:
                return;
            case 126:
                return;
        }
        setResult(baseModel);
    }

    /**
     * Writes vicCode to the device, trying at most three times. The first success sends the bind
     * request 105, whose reply answers the front end. Three failures, no connection or no OBD
     * implementation answer code -101 with the binding failed text.
     */
    private void bindVci() {
        if (!BleConnector.getInstance().isConnected()) {
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_ble_disconnect));
            return;
        }

        if (ObdNewManager.getInstance().getObdImplment() == null) {
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_binding_failed));
            return;
        }

        if (BleConnector.getInstance().isConnected() && ObdNewManager.getInstance().getObdImplment() != null) {
            for (int i = 0; i < 3; i++) {
                boolean isBind = ObdNewManager.getInstance().getObdImplment().BindVehicle(vicCode);
                LogUtil.e("HH", "isBind ==> " + isBind);
                if (isBind) {
                    updataBindCarInfo();
                    return;
                }
            }
            BleConnector.getInstance().debugLog("APPLog", "绑定万车宝硬件状态返回 -》false");
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_binding_failed));
        } else {
            BleConnector.getInstance().debugLog("APPLog", "绑定万车宝硬件状态返回 so通讯断连 -》");
            setBaseResult(-101, null, ContextHolder.getContext().getResources().getString(R.string.txt_binding_failed));
        }
    }

    /**
     * 更新行程信息
     *
     * @param list 行程数据
     */
    private void updataTravelInfo(List<WCBTravelModel.RecordsDTO> list) {
        // Uploads only the head of the list as request 110. Its reply, or its error, removes that
        // head and calls this method again, so the list is sent one row per round trip until it is
        // empty.
        if (list != null && list.size() > 0 && list.get(0) != null) {
            try {
                Map<String, Object> beanMap = new HashMap<>();
                // An empty deviceId or vehicleId on the row is replaced by the fields saved at the
                // last WCB_syncTravel, so rows stored without ids are not posted with empty ones.
                if (StringUtils.isNull(list.get(0).getDeviceId())) {
                    beanMap.put("deviceId", deviceId);
                } else {
                    beanMap.put("deviceId", list.get(0).getDeviceId());
                }
                if (StringUtils.isNull(list.get(0).getVehicleId())) {
                    beanMap.put("vehicleId", vehicleId);
                } else {
                    beanMap.put("vehicleId", list.get(0).getVehicleId());
                }
                beanMap.put("record", list.get(0));
                // The map is serialised with Gson and parsed again into a JSONObject, because
                // postConnect takes a JSONObject and the record is a Gson model.
                JSONObject jsonString = new JSONObject(new Gson().toJson(beanMap));
                httpConnectUtil.postConnect(context, Constants.addTravel, jsonString, 110, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 上传行程信息
     *
     * @param recordsDTO 行程数据
     */
    private void upLoadTravel(WCBTravelModel.RecordsDTO recordsDTO) {
        // Same body shape as updataTravelInfo, but sent as request 121, which runs the device sync
        // chain. A null record or a serialisation failure ends the sync through setResultOK.
        if (recordsDTO != null) {
            try {
                Map<String, Object> beanMap = new HashMap<>();
                if (StringUtils.isNull(recordsDTO.getDeviceId())) {
                    beanMap.put("deviceId", deviceId);
                } else {
                    beanMap.put("deviceId", recordsDTO.getDeviceId());
                }
                if (StringUtils.isNull(recordsDTO.getVehicleId())) {
                    beanMap.put("vehicleId", vehicleId);
                } else {
                    beanMap.put("vehicleId", recordsDTO.getVehicleId());
                }
                beanMap.put("record", recordsDTO);
                JSONObject jsonString = new JSONObject(new Gson().toJson(beanMap));
                httpConnectUtil.postConnect(context, Constants.addTravel, jsonString, 121, this);
            } catch (Exception e) {
                e.printStackTrace();
                setResultOK();
            }
        } else {
            setResultOK();
        }

    }

    /**
     * 绑定车辆
     */
    private void updataBindCarInfo() {
        // Second server step of binding. It posts vicCode as the vehicleId with request 105 and
        // records a bandCar event. A JSONException here is only logged, and the front end gets no
        // answer.
        JSONObject object = new JSONObject();
        try {
            object.put("vehicleId", vicCode);
            UMManager.getInstance().markOnEvent("bandCar");
            httpConnectUtil.postConnect(context, Constants.bindCar, object, 105, this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Central error handler. It always starts from code -1 with the time-out text. A failed 110
     * upload still advances the travelNew queue, and a failed 121 upload ends the device sync as
     * completed. 115 is only logged and 125 and 126 are silent; every other request answers with
     * that error. If reading the response throws, nothing is answered.
     */
    @Override
    public void onError(Response<String> response, int requestCode) {
        try {
            BaseModel baseModel = getBase();
            baseModel.code = -1;
            String errorMessage = response.body();
            int httpCode = response.code();
            String exceptionMsg = response.getException().getLocalizedMessage();
            LogUtil.e("HH", "VehicleMessage  onError " + response.getRawCall().request().url().toString() + " error ### " + errorMessage + ";tag = " + requestCode + " ;code = " + httpCode);
            BleConnector.getInstance().debugLog("APPLog", "接口调用失败--》 = " + response.getRawCall().request().url().toString() + ";code = " + httpCode + ";json = " + errorMessage + ";msg = " + exceptionMsg + ";tag=" + requestCode);
            HashMap<String, String> data = new HashMap<>();
            data.put("url", response.getRawCall().request().url().toString());
            data.put("APICODE", "" + requestCode);
            data.put("httpCode", "" + httpCode);
            baseModel.msg = getString(R.string.text_time_out_error);
            if (requestCode == 110) {//上传行程失败  继续上传
                //上传失败 删除之前行程记录本地
                upLoadTravelAgain(false);
            } else if (requestCode == 121) {//新行程接口上传失败
                setResultOK();
            } else if (requestCode == 115) {
                BleCmdLogger.getInstance().writeLog("APPLog", "固件升级-》服务器固件版本信息报错  ");
            } else if (requestCode == 125 || requestCode == 126) {

            } else
                setResult(baseModel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a device trip into the upload record. It copies the counters, stores the whole
     * device model as JSON in raw, and stamps the cached user, the sync's vehicleId and deviceId,
     * and the month of the trip's end time. A null trip returns null.
     */
    private WCBTravelModel.RecordsDTO changeData(VehicleTravelModel travelModel, int index) {
        WCBTravelModel.RecordsDTO model = null;
        if (travelModel == null)
            return model;
        else {
            model = new WCBTravelModel.RecordsDTO();
            Map<String, String> map = new HashMap<>();
            model.setUnitId((int) travelModel.te_record_trip_no);
            map.put("unitId", "" + (int) travelModel.te_record_trip_no);
            //设备时间加8小时(28800秒)后转为毫秒
            model.setStartTime((travelModel.te_record_trip_start_time + 28800L) * 1000);
            map.put("startTime", "" + (travelModel.te_record_trip_start_time + 28800L) * 1000);
            // End time is start plus run time, shifted the same way. Example: start 1000 s and run
            // 600 s give (1000 + 600 + 28800) × 1000 = 30400000 ms, with start at 29800000 ms.
            model.setEndTime((travelModel.te_record_trip_start_time + travelModel.te_record_trip_run_time + 28800L) * 1000);
            map.put("endTime", "" + (travelModel.te_record_trip_start_time + travelModel.te_record_trip_run_time + 28800L) * 1000);
            String data = new Gson().toJson(travelModel);

            model.setRaw(data);
            map.put("raw", "" + data);
            model.setMileage(travelModel.te_record_trip_mileage);
            map.put("mileage", "" + travelModel.te_record_trip_mileage);
            model.setConsumption(travelModel.te_record_trip_oil);
            map.put("consumption", travelModel.te_record_trip_oil + "");
            // velocity and the three sharp-event counts are narrowed from the device fields with
            // int casts, and velocity is filled from te_record_trip_avg_rpm.
            model.setVelocity((int) travelModel.te_record_trip_avg_rpm);
            map.put("velocity", travelModel.te_record_trip_avg_rpm + "");
            model.setSharpAcceleration((int) travelModel.te_record_trip_urgent_acc_cnt);
            map.put("sharpAcceleration", travelModel.te_record_trip_urgent_acc_cnt + "");
            model.setSharpDeceleration((int) travelModel.te_record_trip_urgent_dec_cnt);
            map.put("sharpDeceleration", travelModel.te_record_trip_urgent_dec_cnt + "");
            model.setSharpTurn((int) travelModel.te_record_trip_urgent_turn_cnt);
            map.put("sharpTurn", travelModel.te_record_trip_urgent_turn_cnt + "");
            model.setMaxSpeed((int) travelModel.te_record_trip_max_speed);
            model.setUpload(0);
            map.put("isUpload", 0 + "");
            // With no cached user, Gson returns null for a null string, so userid is simply left
            // unset instead of failing.
            String userJson = ACache.get(MainApplication.getInstance()).getAsString("user");
            User user = new Gson().fromJson(userJson, User.class);
            if (user != null) {
                model.setUserid(user.userid);
                map.put("userid", user.userid);
            }
            model.setVehicleId(vehicleId);
            map.put("vehicleId", vehicleId);
            map.put("deviceId", deviceId);
            model.setDeviceId(deviceId);
            // The month uses the shifted end time. isHaveTravelRecord builds its month from
            // getEndTime too, so the two match for records built here.
            model.setMonth(DateUtil.getDate((travelModel.te_record_trip_start_time + travelModel.te_record_trip_run_time + 28800L) * 1000, "yyyy-MM"));
            map.put("month", model.getMonth());
        }
        return model;
    }

    /**
     * Reports that trip sync has finished, with code 0 and progress 100 as event 10006, for every
     * mode except 3. For mode 3 it sends nothing. All stop and failure paths of the device sync
     * end here.
     */
    private void setResultOK() {

        if (travelType != 3) {
            setBaseResult(0, null, ContextHolder.getContext().getResources().getString(R.string.txt_stroke_synchronization_completed));
            if (MainApplication.subscribeMessageCallBack != null) {
                DIagnsisUpdataInfo diagnsisUpdataInfo = new DIagnsisUpdataInfo();
                diagnsisUpdataInfo.setProgress("100");
                sendDiagProgress(10006, diagnsisUpdataInfo);
            }
        }
        if (travelList != null)
            travelList.size();
    }

    /**
     * Looks up the travelNew row matching the record's month, user, device, vehicle and unitId.
     * When found, the row is deleted, and if isDel is true it is re-inserted with upload set to 1.
     * Returns whether the row existed, or false after any exception.
     */
    private boolean isHaveTravelRecord(WCBTravelModel.RecordsDTO recordsDTO, boolean isDel) {
        boolean isHave = false;
        if (recordsDTO != null) {
            try {
                String userJson = ACache.get(MainApplication.getInstance()).getAsString("user");
                User user = new Gson().fromJson(userJson, User.class);
                // The array order must match the placeholders in the selection below: month from
                // the end time, userid, deviceId, vehicleId, then unitId as text.
                String str[] = new String[]{DateUtil.getDate(recordsDTO.getEndTime(), "yyyy-MM"), null, recordsDTO.getDeviceId(), recordsDTO.getVehicleId(), "" + recordsDTO.getUnitId()};
                // The cached user takes precedence over the record's own userid. A record saved
                // under another account is then looked up under the current one.
                if (user != null)
                    str[1] = user.userid;
                else
                    str[1] = recordsDTO.getUserid();
                isHave = new DBManage().isHaveRecord("travelNew", "month=? and userid=? and deviceId=? and vehicleId=? and unitId=?", str, "unitId DESC");

                LogUtil.e("HH", "isHaveTravelRecord  ==> " + new Gson().toJson(str) + ";isHave = " + isHave);
                if (isHave) {
                    new DBManage().deleteTravel("travelNew", "month=? and userid=? and deviceId=? and vehicleId=? and unitId=?", str);
                    if (isDel) {
                        recordsDTO.setUpload(1);
                        new DBManage().insert("travelNew", MapUtil.getTravelMap(recordsDTO));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isHave;
    }

    /**
     * Starts draining the local travelNew table. It loads the rows of the cached user, or of an
     * empty user id when none is cached, whose isUpload is "0", keeps them in travelList and
     * uploads the first. The rest follow through the request 110 replies.
     */
    public void upLoadTravel() {
        String userJson = ACache.get(MainApplication.getInstance()).getAsString("user");
        User user = new Gson().fromJson(userJson, User.class);
        String[] str = new String[]{null, "0"};
        if (user != null)
            str[0] = user.userid;
        else
            str[0] = "";
        try {
            travelList = new DBManage().queryNewTravel("travelNew", "userid=? and isUpload=? ", str);
            if (travelList != null && travelList.size() > 0) {
                updataTravelInfo(travelList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances the travelNew queue after each 110 reply. The head is marked as uploaded (isDel
     * true) or has its row deleted (false), and is then removed from the queue before the next row
     * is posted. Rows whose upload failed are therefore not retried on this pass.
     */
    private void upLoadTravelAgain(boolean isDel) {
        if (travelList != null && travelList.size() > 0) {
            isHaveTravelRecord(travelList.get(0), isDel);
            travelList.remove(0);
            updataTravelInfo(travelList);
        }
    }

    /**
     * Sets the device clock through the OBD implementation. A missing implementation throws here,
     * and the serial number callers catch that.
     */
    public void setUtcTime() {
        ObdNewManager.getInstance().getObdImplment().SetUtcTime();
    }
}
