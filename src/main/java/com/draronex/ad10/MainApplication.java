/*
 * Sets up the process on start and holds state that other classes share. onCreate publishes the
 * instance and context first, then initialises the context holder, caches and downloader. After
 * that it restores the cached user, the protocol list and the saved locale, and creates the
 * database helper. The static callback contexts and OBD fields are shared by the message classes
 * and screens. Activities register with addActivity and removeActivity so that exit can finish
 * them all before it kills the process.
 */
package com.draronex.ad10;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.FileDownloader;
import com.draronex.common.ACache;
import com.draronex.common.ContextHolder;
import com.draronex.common.LocaleHelper;
import com.draronex.common.UpgradeHelper;
import com.draronex.model.RunAvgfuelModel;
import com.draronex.model.User;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.StringUtils;
import com.peldatix.memcache.MemFileCache;
import com.peldatix.obdcore.ObdNewManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.BaseApplication;
import org.apache.cordova.CallbackContext;

/**
 * The application: shared state of the message classes, the OBD tasks and the screens, and the
 * setup nothing else does (context holder, caches, downloader, saved language and user, database).
 */
public class MainApplication extends BaseApplication {

    /**
     * Assigned in onCreate, so getInstance returns null before the application is created.
     */
    private static MainApplication instance;

    public static Context app;
    public static Activity activity;
    public static UpgradeHelper helper;

    /** JS push channel (keep-callback), opened by SubscribeMessage "native". */
    public static CallbackContext subscribeMessageCallBack;
    public static CallbackContext HardwareMessageCallBack;
    /** Bluetooth status channel, opened by BluetoothMessage "04". */
    public static CallbackContext callbackContext04;
    private static CallbackContext callbackPermissionOnWork;

    /** Data streams the vehicle supports, as lower-case iids ("0xf4,0x0c,0x00,0x00"). */
    public static List<String> keyStreams;
    public static RunAvgfuelModel runAvgfuel = new RunAvgfuelModel();
    /**
     * Fixed at 200 slots; every slot stays null until a caller stores a model in it.
     */
    public static RunAvgfuelModel[] mAvgDatas = new RunAvgfuelModel[200];
    public static int ObdType;
    public static List<ObdNewManager.ObdItem> mBaseList = new ArrayList<>();

    public ObdNewManager.BoxInfo boxInfo = new ObdNewManager.BoxInfo();
    public User user;
    public List<Integer> userProtoList;
    public long startSacn;
    public long startSacnTime;
    public long connBlueTime;
    public long getCmdTime;
    public String binFileVersion;

    private boolean lanaguageChanged;
    /**
     * Filled only through addActivity and removeActivity; an activity that never registers is not
     * finished by exit.
     */
    private final List<Activity> activities = new ArrayList<>();
    private SQLiteOpenHelper db;

    public static MainApplication getInstance() {
        return instance;
    }

    public static CallbackContext getCallbackPermissionOnWork() {
        return callbackPermissionOnWork;
    }

    public static void setCallbackPermissionOnWork(CallbackContext callbackContext) {
        callbackPermissionOnWork = callbackContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance and the context are set before any helper runs, and ContextHolder is
        // initialised next, because LiteOrmHelper and Utils.isOpenLocation read their context from
        // it.
        instance = this;
        app = this;
        ContextHolder.init(this);
        MemFileCache.initialize(this);
        FileDownloader.setup(this);

        // user stays null when nothing is cached under "user".
        String userJson = ACache.get(this).getAsString("user");
        if (!StringUtils.isNull(userJson)) {
            user = new Gson().fromJson(userJson, User.class);
        }
        userProtoList = SharedUtils.getUserProtoList();
        // Adds 0 when the saved list is empty, so after onCreate the list holds at least one
        // entry.
        if (userProtoList.isEmpty()) {
            userProtoList.add(0);
        }

        // MainActivity builds its context from the application's configuration: apply the saved
        // language to it.
        String language = ACache.get(this).getAsString("key_save_Locale");
        if (!StringUtils.isNull(language)) {
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();
            config.setLocale(LocaleHelper.getLocale(language));
            // Updates the application's own resources, so anything built from them later uses the
            // saved locale; with no saved language the system locale stays.
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        // Only creates the helper object; SQLiteOpenHelper creates the tables when a database is
        // first opened through it.
        getDB();
    }

    /**
     * Synchronized lazy creation, so every caller gets the same helper.
     */
    public synchronized SQLiteOpenHelper getDB() {
        if (db == null) {
            db = new DBHelper(this);
        }
        return db;
    }

    public void setLanaguageChanged(boolean changed) {
        lanaguageChanged = changed;
    }

    public void addActivity(Activity a) {
        activities.add(a);
    }

    public void removeActivity(Activity a) {
        activities.remove(a);
    }

    /** Finishes every tracked activity, then ends the process. */
    public void exit() {
        // Loops over a copy, so removeActivity calls made while activities finish cannot disturb
        // the loop.
        for (Activity a : new ArrayList<>(activities)) {
            a.finish();
        }
        activities.clear();
        // Killing the process also drops every static field above.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The app's database: the trip tables TravelMgr and DBManage write and read, and the
     * adapter's trip records (travelNew). Several rows share one _ID (the trip id).
     */
    private static class DBHelper extends SQLiteOpenHelper {

        /**
         * Each entry is appended to "CREATE TABLE IF NOT EXISTS ". Columns without a type are
         * allowed by SQLite. _ID is not a key, so one trip id can have many rows.
         */
        private static final String[] TABLES = {
                "schedule(_ID, averVelocity, drivingTime, endAddress, mileage, oilConsumption,"
                        + " oilConsumptionH, startAddress, startTime, month, userInfo)",
                "performanData(_ID, maxRouteSpeed, maxTemperature, maxVelocity)",
                "route(_ID, latitude, longitude)",
                "chartInfo(_ID, totalDistance, speed, totalfuelCons, drivingTime, currFuelCons,"
                        + " avefuelCons, rev)",
                "userInfo(_ID, nickname, headImg, email, userid, name, psw, phone, region, token,"
                        + " newAccount, status)",
                "carInfo(_ID, myuuid, userid, vin, brand, brand_en, model, model_zn, model_en, year,"
                        + " displacement, energy, energy_en, standard, region, user)",
                "travelNew(id INTEGER, unitId INTEGER, month, startTime, endTime, consumption,"
                        + " mileage, velocity, sharpAcceleration INTEGER, sharpDeceleration INTEGER,"
                        + " sharpTurn INTEGER, maxSpeed, raw, vehicleId, deviceId, userid, isUpload)"
        };

        DBHelper(Context context) {
            // Version 1: raising it would call the empty onUpgrade and leave the existing tables
            // as they are.
            super(context, "ad10.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS makes a repeated run skip tables that already exist.
            for (String table : TABLES) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
