/*
 * Hosts the Cordova web app and connects it to the device's Bluetooth, location, network and
 * logging services. onCreate sets up the shared log folder and the stored language, then posts
 * handler messages: the boot page opens first, and after 500 ms the web app URL loads and a cached
 * trip is restored. Permission requests wait until the boot page returns (REQUEST_START_BOOT_CODE)
 * or until event 1010 arrives, and they run only when SharedUtils.isAgree() is true. EventBus
 * messages from other components trigger log uploads, VCI reports and back-key interception.
 * Keyboard and back-key events go to the page as coded messages.
 */
package com.draronex.ad10;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.PermissionChecker;

import com.peldatix.memcache.MyTripCache;
import com.peldatix.obdbluetooth.BleCmdLogger;
import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdbluetooth.LogSpecial;
import com.peldatix.obdbluetooth.WebLogger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gyf.barlibrary.ImmersionBar;
import com.draronex.common.ACache;
import com.draronex.common.BluetoothStateBroadcastReceive;
import com.draronex.common.ContextHolder;
import com.draronex.common.LocaleHelper;
import com.draronex.common.LocationDialog;
import com.draronex.common.UpgradeHelper;
import com.draronex.common.Utils;
import com.draronex.manager.TravelEntity;
import com.draronex.manager.TravelMgr;
import com.draronex.model.BaseModel;
import com.draronex.model.InputModel;
import com.draronex.model.MessageEvent;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.msg.FeedbackMessage;
import com.draronex.msg.PermissionMessage;
import com.draronex.msg.VehicleMessage;
import com.draronex.utils.LocationHelper;
import com.draronex.utils.LocationUtils;
import com.draronex.utils.LogUtil;
import com.draronex.utils.NetChangeReceiver;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.SoftKeyBoardListener;
import com.draronex.utils.StringUtils;
import com.draronex.utils.SubMsgUtil;
import com.ralmezo.ad10.BluetoothHelper;
import com.yanzhenjie.permission.AndPermission;
import com.brivito.lib_third.util.EventBusUtils;
import com.brivito.lib_third.util.EventMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends CordovaActivity implements NetChangeReceiver.NetChangeListener, EasyPermissions.PermissionCallbacks, SystemWebViewEngine.onBackKeyListener {

    /**
     * Static handle to the current instance. onCreate and onResume set it, and getActivity() reads
     * it; nothing here clears it.
     */
    private static MainActivity mActivity;//获取上下文

    private String TAG = "MainActivity";

    /**
     * what codes for MainHandler. KEY_SHOW_START is posted at once, and KEY_SHOW_LODING then
     * KEY_SHOW_VIEW are both posted 500 ms later, so the page load is queued ahead of the trip
     * restore.
     */
    private static final int KEY_SHOW_LODING = 2;
    private static final int KEY_SHOW_VIEW = 3;
    private static final int KEY_SHOW_START = 4;
    private static final int KEY_SHOW_PERMISSIONS = 5;
    private static final int KEY_SHOW_WHILE = 10;
    /**
     * Request code that onActivityResult receives and ignores.
     */
    private static final int KEY_REQUESTCODE = 8;

    /**
     * Delay in milliseconds for the KEY_SHOW_LODING and KEY_SHOW_VIEW messages.
     */
    private static final int DELAYED_TIME = 500;

    private ImmersionBar bar = null;

    /**
     * Set to true by the restore thread just before saveTripFromDB runs, and reset to false when
     * it ends.
     */
    public boolean isRestart = false;
    /**
     * Becomes true once fine location is granted; event 1000 reads it to mark the permission state
     * as prepared.
     */
    public boolean isHaveLocalPermiss = false;
    /**
     * Result of the last checkPremission pass: false as soon as one required permission is
     * missing. It stays true if consent was never given, because the check then does not run.
     */
    private boolean isSatisfyPermiss = true;

    private LocationDialog locationDialog;
    private MainHandler mHandler;
    private BluetoothStateBroadcastReceive mReceive;
    private NetChangeReceiver netBroadcastReceiver;

    /**
     * Request code for the battery-optimization settings screen; its result is only logged.
     */
    private static final int REQUEST_CODE = 22;
    /**
     * Request code for the screen that allows installing unknown apps; its result triggers
     * installing the downloaded upgrade.
     */
    public static final int REQUEST_INSTALL_PACKAGES = 20;
    private static final int REQUEST_LOCATION = 21;

    private static final int REQUEST_START_BOOT_CODE = 23;
    public static final int REQUEST_SCAN_CODE = 24;


    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long mExitTime = 0;
    /**
     * True between onPause and onResume; event 1001 uses it to skip code 10017 while in the
     * background.
     */
    private boolean isPause = false;

    public static MainActivity getActivity() {//使用单例对象获取上下文
        return mActivity;
    }

    /**
     * Creates a new receiver and registers it for adapter state changes and ACL connect/disconnect
     * broadcasts, plus two custom action strings.
     */
    private void registerBluetoothReceiver() {
        mReceive = new BluetoothStateBroadcastReceive();
        mReceive.initPrams();

        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intent.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intent.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
        intent.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");

        // Register for broadcasts on BluetoothAdapter state change

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 on the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
            // cannot send it broadcasts directly.
            registerReceiver(mReceive, intent, Context.RECEIVER_NOT_EXPORTED);
            Log.d("wks", "动态广播注册成功");
        } else {
            registerReceiver(mReceive, intent);
        }
    }

    /**
     * Null-guarded and clears the field, so a second call does nothing instead of throwing from
     * unregisterReceiver.
     */
    private void unregisterBluetoothReceiver() {
        if (mReceive != null) {
            unregisterReceiver(mReceive);
            mReceive = null;
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        //绑定语言Configuration
        Configuration config = MainApplication.getInstance().getResources().getConfiguration();
        // Wraps the application context, not the given base, in a configuration carrying the
        // application's current locale.
        super.attachBaseContext(getLanContext(MainApplication.getInstance(), config.locale));
    }

    /**
     * On API 24+ sets both the single locale and a one-entry LocaleList, and also makes that list
     * the process default. On API 19–23 only setLocale is applied. Below that the context is
     * returned unchanged.
     */
    private static Context getLanContext(Context context, Locale mNewLocale) {
        Context mContext = context;
        Configuration config = MainApplication.getInstance().getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(mNewLocale);

            LocaleList localeList = new LocaleList(mNewLocale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);

            mContext = MainApplication.getInstance().createConfigurationContext(config);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            config.setLocale(mNewLocale);
            mContext = MainApplication.getInstance().createConfigurationContext(config);
        }
        return mContext;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keep-screen-on is set before super.onCreate so the window has the flag from the start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MainApplication.activity = this;

        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        EventBusUtils.register(this);

        /**********************BluetoothLE**************************/
        String logFileDir = ContextHolder.getContext().getFilesDir() + "/Logging";  //日志目录
        // All four loggers write under the same files/Logging directory, so they must get the path
        // before anything logs.
        BleConnector.getLogger().setLogFileDir(logFileDir);
        LogSpecial.getInstance().setLogFileDir(logFileDir);
        LogSpecial.getInstance().startUploadSerice();
        WebLogger.getInstance().setLogFileDir(logFileDir);
        BleCmdLogger.getInstance().setLogFileDir(logFileDir);
        BluetoothHelper.setActivity(this);
        /****************************************************/

        //若未设置语言，获取手机语言
        String language = ACache.get(this).getAsString("key_save_Locale");
        // First launch only: a system language containing "zh" is stored as "TW", and any other
        // language is stored upper-cased. For example "en" becomes "EN" and "zh" becomes "TW".
        if (StringUtils.isNull(language)) {
            //获取系统语言
            String systemLang = getResources().getConfiguration().locale.getLanguage();
            if (systemLang.contains("zh") || systemLang.contains("ZH")) {
                language = "TW";
            }else {
                language = systemLang;
            }
            ACache.get(this).put("key_save_Locale", language.toUpperCase(Locale.ENGLISH));


        }

        mHandler = new MainHandler(this);
        // The boot page opens immediately. The page URL loads after DELAYED_TIME, and the boot
        // page's result later starts the permission flow.
        mHandler.sendEmptyMessage(KEY_SHOW_START);
        mHandler.sendEmptyMessageDelayed(KEY_SHOW_LODING, DELAYED_TIME);

        // The upgrade helper is created here because onActivityResult later uses its start() and
        // file.
        MainApplication.helper = new UpgradeHelper(this);

        // 注册广播接收蓝牙状态变化
        registerBluetoothReceiver();

        mHandler.sendEmptyMessageDelayed(KEY_SHOW_VIEW, DELAYED_TIME);

        // Set after the handler and receivers exist, so getActivity() returns an instance that is
        // already set up.
        mActivity = this;
        //监听键盘
        SoftKeyBoardListener.setListener(this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                // Both callbacks send a message with code 10003, the keyboard height, and a hidden
                // flag (false when shown, true when hidden) through SubMsgUtil.
                LogUtil.e("HH", "keyBoardShow --> " + height);
                BaseModel<InputModel> mModel = new BaseModel<>();
                mModel.code = 10003;
                InputModel mInputModel = new InputModel();
                mInputModel.setHeight(height);
                mInputModel.setHidden(false);
                mModel.data = mInputModel;
                SubMsgUtil.getInstance().sendMsg(mModel);
            }

            @Override
            public void keyBoardHide(int height) {
                LogUtil.e("HH", "keyBoardHide --> " + height);
                BaseModel<InputModel> mModel = new BaseModel<>();
                mModel.code = 10003;
                InputModel mInputModel = new InputModel();
                mInputModel.setHeight(height);
                mInputModel.setHidden(true);
                mModel.data = mInputModel;
                SubMsgUtil.getInstance().sendMsg(mModel);
            }
        });

        //注册网络监听
        checkNet();

    }

    /**
     * Returns 0 when the brightness setting cannot be read.
     */
    private int getSystemBrightness() {
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }

    /**
     * 改变APP当前Activity亮度
     *
     * @param paramInt 传入值的范围在0-255，-1 表示跟随系统
     */
    public void changeAppBrightness(int paramInt) {
        // Window brightness is a 0.0–1.0 fraction. For example, 128 gives 128/255 ≈ 0.502 and 255
        // gives 1.0. Zero or negative values other than -1 are raised to 1 (≈0.0039) so the window
        // never goes fully dark, and -1 hands control back to the system.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        LogUtil.e("HTL", "---changeAppBrightness---> " + paramInt);
        if (paramInt == -1) {
            lp.screenBrightness = -1.0f;//系统
        } else {
            if (paramInt <= 0) {
                paramInt = 1;
            }
            float f = paramInt / 255.0F;
            lp.screenBrightness = f;
        }
        LogUtil.e("HTL", "---changeAppBrightness--->dd  " + lp.screenBrightness);
        window.setAttributes(lp);

    }

    @Override
    public Resources getResources() {
        // Every call applies a default Configuration to the resources before returning them, so
        // values such as font scale follow the defaults rather than the user's system settings.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();//设置默认
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    /**
     * Starts with the location permissions only; checkPremission replaces it with a list that
     * depends on the API level.
     */
    private String[] appPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION
            , Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Runs only after consent. On API 31+ it checks three Bluetooth permissions plus fine and
     * coarse location; on lower levels it checks only the two location ones. The loop stops at the
     * first missing permission. When every one is granted, KEY_SHOW_PERMISSIONS is posted after
     * 1000 ms.
     */
    private void checkPremission() {
        if (SharedUtils.isAgree()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                appPermissions = new String[]{
                        Manifest.permission.BLUETOOTH_SCAN
                        , Manifest.permission.BLUETOOTH_ADVERTISE
                        , Manifest.permission.BLUETOOTH_CONNECT
                        , Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION
                };
            } else {
                appPermissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION
                };
            }
            for (String permission : appPermissions) {
                isSatisfyPermiss = PermissionChecker.checkSelfPermission(this, permission) == PermissionChecker.PERMISSION_GRANTED;
                if (!isSatisfyPermiss) {
                    break;
                }
            }
            if (isSatisfyPermiss) {//满足权限要求，初始化蓝牙、地图等
                mHandler.sendEmptyMessageDelayed(KEY_SHOW_PERMISSIONS, 1000);
            }

        }
    }

    //请求定位权限
    private void requestLocationPermission() {
        //检查是否已授权
        boolean isGranted = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PermissionChecker.PERMISSION_GRANTED;

        // The dialog is built once and reused, so later calls only show it again with the same
        // listeners.
        if (!isGranted) {
            //显示告知用户的弹窗
            if (locationDialog == null) {
                String content = getString(R.string.permission_request_text) + "\n" + getString(R.string.permission_android6_upper);
                locationDialog = new LocationDialog(this);
                locationDialog.setTitle(R.string.permission_request);
                locationDialog.setContent(content);
                locationDialog.setOkBtnText(R.string.btn_allow);
                locationDialog.setCancelBtnText(R.string.text_quit);

                //确定按钮
                locationDialog.setOkClickListener(v -> {
                    //请求位置权限
                    AndPermission.with(MainActivity.this)
                            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                            .rationale((context, permissions, executor) -> {
                                // The rationale step continues straight to the system prompt
                                // without showing extra UI.
                                executor.execute();
                            })
                            .onGranted(permissions -> {
                                locationDialog.close();
                                isHaveLocalPermiss = true;
                                PermissionMessage.Companion.setPrepareState(true);
                                initLocation();

                            })
                            .onDenied(permissions -> {
                                locationDialog.close();
                                // A permanent denial opens the app's system settings. A plain
                                // denial calls this method again, which shows the dialog again.
                                if (AndPermission.hasAlwaysDeniedPermission(this, permissions)) {
                                    //跳转系统设置
                                    AndPermission.permissionSetting(this).execute();
                                } else {
                                    requestLocationPermission();
                                }
                            })
                            .start();
                });

                //关闭按钮
                locationDialog.setCancelClickListener(v -> {
                    locationDialog.close();
                    // Declining location closes the activity.
                    finish();
                });

            }
            locationDialog.show();
        } else {
            // If location is already granted, the dialog is skipped and the same three steps as
            // the grant path run.
            isHaveLocalPermiss = true;
            PermissionMessage.Companion.setPrepareState(true);
            initLocation();
        }

    }

    @Override
    public void onBackKeyDown() {
        // Only runs once the page has registered its subscribe callback. The message is serialized
        // with Gson, wrapped as a JSONObject, and sent with code 10002.
        if (MainApplication.subscribeMessageCallBack != null) {
            try {
                BaseModel<String> mModel = new BaseModel<>();
                mModel.code = 10002;
                Gson gson = new Gson();
                String json = gson.toJson(mModel);
                JSONObject param = new JSONObject(json);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, param);
                pluginResult.setKeepCallback(true); // 设置为true，则在回调后，可以多次调用js
                MainApplication.subscribeMessageCallBack.sendPluginResult(pluginResult);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Holds a single listener shared by all instances; each set replaces the previous one.
     */
    private static LocationStart locationStart;

    public void setLocationStart(LocationStart locationStart2) {
        locationStart = locationStart2;
    }

    public static LocationStart getLocationStart() {
        return locationStart;
    }

    public interface LocationStart {
        public void onLocationInfo(Location location);
    }


    /**
     * Each location update goes to the listener currently registered; updates are dropped while
     * none is set.
     */
    private void initLocation() {
        LocationUtils.getInstance(this).initLocation(new LocationHelper() {
            @Override
            public void UpdateLocation(Location l) {
                if (locationStart != null) {
                    locationStart.onLocationInfo(l);
                }
            }
        });
    }

    /**
     * A blank or missing cache does nothing. Valid JSON is saved to the database and then the
     * cache is deleted. Malformed JSON also deletes the cache, so it is not retried on every
     * launch. Any other exception leaves the cache for a later attempt.
     */
    private void saveTripFromDB() {
        String strJson = MyTripCache.getInstance().readData();
        if (strJson != null && !TextUtils.isEmpty(strJson.trim())) {
            try {
                TravelEntity tmEntity = new Gson().fromJson(strJson, TravelEntity.class);
                TravelMgr.Companion.getIns().saveDB(tmEntity);
                MyTripCache.getInstance().deleteData();
            } catch (JsonSyntaxException e) {
                MyTripCache.getInstance().deleteData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isRestart = false;
    }

    // 判断手机是否处于忽略电池优化的模式
    private void ignoreBatteryOptimization() {
        // Opens the system prompt only while the app is not yet exempt from battery optimization;
        // the result comes back as REQUEST_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
                boolean hasIgnored = pm.isIgnoringBatteryOptimizations(this.getPackageName());
                if (!hasIgnored) {
                    //没有被加入到电池优化中
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + this.getPackageName()));
                    startActivityForResult(intent, REQUEST_CODE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Consent gates the location request; without it nothing is shown.
     */
    private void requestPermission() {
        if (SharedUtils.isAgree()) {
            requestLocationPermission();
        }
    }

    public void updateResLanguage() {
        try {
            String language = ACache.get(this).getAsString("key_save_Locale");
            // Only the language codes are compared, so locales that differ only by country do not
            // trigger an update.
            Locale locale = LocaleHelper.getLocale(language);
            Resources resources = MainApplication.getInstance().getResources();
            Configuration config = resources.getConfiguration();
            if (!config.locale.getLanguage().equals(locale.getLanguage())) {
                //执行该方法来修改应用的语言。
                config.locale = locale;
                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 监听 configChange，重新加载语言
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d("--MainActivity--", "--onConfigurationChanged--");
        super.onConfigurationChanged(newConfig);
        //重新加载语言
        updateResLanguage();
    }

    @Override
    protected void onResume() {
        // Navigation is hidden again on every resume, because the system can show it while the
        // activity is in the background.
        hideBottomUIMenu();
        super.onResume();
        mActivity = this;
        isPause = false;
    }

    @Override
    public void onBackPressed() {
        // Finishes only when the web view has no history to go back to; otherwise nothing happens
        // here.
        if (appView != null && !appView.canGoBack()) {
            Toast.makeText(getApplicationContext(), getString(R.string.txt_enter_exit), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first press, or one more than 2000 ms after the last, shows the toast and records
            // the time. For example, presses at 0 ms and 1500 ms send the app to the home screen
            // without finishing the activity. The event is consumed either way.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {//如果两次按键时间间隔大于2秒，则不退出
                Toast.makeText(getApplicationContext(), getString(R.string.txt_enter_exit), Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();//更新mExitTime
            } else {
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                startActivity(home);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE:
                LogUtil.d(TAG, "onActivityResult: 是否添加到电池忽略中");
                break;
            case REQUEST_INSTALL_PACKAGES: //验证权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Installs only on API 26+, after the user allowed unknown sources and the
                    // upgrade file has been downloaded.
                    if (getPackageManager().canRequestPackageInstalls()) {
                        if (MainApplication.helper.file != null) {
                            Utils.installApk(getApplicationContext(), MainApplication.helper.file);
                        }
                    }
                }
                break;
            case REQUEST_START_BOOT_CODE:
                // Consent given on an earlier launch posts no event 1010: check the permissions
                // here. isSatisfyPermiss becomes false when checkPremission found a missing
                // permission, and then the request runs 100 ms after the boot page returns.
                checkPremission();
                if (!isSatisfyPermiss) {
                    if (SharedUtils.isAgree()) {
                        mHandler.sendEmptyMessageDelayed(KEY_SHOW_PERMISSIONS, 100);
                    }
                }
                // The upgrade check starts when the boot page returns, whatever the permission
                // outcome.
                MainApplication.helper.start(true);
                break;
            case 1:
                break;
            case KEY_REQUESTCODE:

                break;
            default:
                // Request codes not handled above are posted on EventBus as a MessageEvent, so
                // other subscribers receive their own activity results.
                MessageEvent messageEvent = new MessageEvent(requestCode, resultCode, data);
                EventBus.getDefault().post(messageEvent);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bar != null) {
            bar.destroy();
        }
        if (appView != null) {
            appView.handleDestroy();
        }
        unregisterBluetoothReceiver();
        EventBusUtils.unregister(this);//解注册
        // Location updates are stopped here, matching the listener that initLocation starts.
        LocationUtils.getInstance(this).removeLocationUpdatesListener();

        MainApplication.getInstance().removeActivity(this);

        // Both stored values are cleared to empty strings so the next launch does not reuse them.
        SharedPreferencesHelper.getInstance().put("PLUGIN_MODEL", "");
        SharedPreferencesHelper.getInstance().put("BING_CODE", "");

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    /**
     * 检测网络
     */
    private void checkNet() {
        // 广播监听网络变化
        netBroadcastReceiver = new NetChangeReceiver();
        netBroadcastReceiver.setNetChangeListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(netBroadcastReceiver, intentFilter);

        if (Utils.isNetWorkAvailable(this)) {
            FeedbackMessage feedbackMessage = new FeedbackMessage();
            feedbackMessage.AutoUpLoadLog(10011);
        }
    }

    @Override
    public void onChangeListener(int status) {
        //网络连接后的操作
        isNetConnect(status);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEvent(EventMessage msg) {
        // Codes come from other components over EventBus and are handled on the main thread. Codes
        // not listed are ignored.
        if (msg != null) {
            switch (msg.getCode()) {
                case 1000://蓝牙定位权限判定
                    if (isHaveLocalPermiss) {//定位权限
                        PermissionMessage.Companion.setPrepareState(true);
                    }

                    break;
                case 1001://自动上传log
                    // Data must be an Integer for this case; the same code is passed on as the
                    // upload type.
                    int data = (int) msg.getData();
                    if (Utils.isNetWorkAvailable(this)) {
                        if (isPause && data == 10017) return;
                        FeedbackMessage eventMessage = new FeedbackMessage();
                        eventMessage.AutoUpLoadLog(data);
                    }
                    break;
                case 1002: //获取WCBVCII
                    String wcbVciId = (String) msg.getData();//序列号
                    VehicleMessage vehicleMessage = new VehicleMessage();
                    // Reports the serial number with an empty MAC; case 1003 reports a MAC
                    // together with the stored SERIALNO.
                    vehicleMessage.WCB_reportVciVersion(wcbVciId, "");
                    break;
                case 1003: //获取WCBVCPMAC
                    String wcbVciMac = (String) msg.getData();
                    String serialNo = (String) SharedPreferencesHelper.getInstance().get("SERIALNO", "");
                    VehicleMessage vehicleMessage2 = new VehicleMessage();
                    vehicleMessage2.WCB_reportVciVersion(serialNo, wcbVciMac);
                    break;
                case 1007:
                    // 1007 turns on back-key interception in the web engine and 1008 turns it off;
                    // in both cases onBackKeyDown is the listener.
                    InterceptBack(true, this::onBackKeyDown);
                    break;
                case 1008:
                    InterceptBack(false, this::onBackKeyDown);
                    break;
                case 1010:
                    // Posted once consent is given, so permissions are checked without waiting for
                    // a new launch.
                    checkPremission();
                    break;


            }
        }
    }


    /**
     * Returns true for states 1 and 0 and false for any other value.
     */
    public boolean isNetConnect(int netState) {
        if (netState == 1) {
            return true;
        } else if (netState == 0) {
            return true;
        }
        return false;
    }

    /**
     * 隐藏 底部虚拟键
     */
    protected void hideBottomUIMenu() {
        /**
         * 设置为沉浸式全屏模式
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Both branches set hide-navigation with sticky immersive mode, so a swipe shows the
            // bar only briefly. The pre-KitKat branch first sets View.GONE as the visibility
            // value.
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.GONE);
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }

    }

    public void setTransparentForWindow(Activity activity) {
        View decorView;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView = getWindow().getDecorView();
            if (decorView != null) {
                int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // Clearing the light-status-bar flag makes the status-bar icons light, for use on
                // the colored bar set below.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~option));

            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.e(TAG, "Main onRequestPermissionsResult requestCode = " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        // Handles only request 111 with exactly two results and the first one denied. If camera or
        // read storage is permanently denied, a dialog explains that scanning needs the camera and
        // leads to settings.
        if (requestCode == 111 && permissions != null && grantResults != null && grantResults.length == 2
                && grantResults[0] == -1) {
            List<String> list = new ArrayList<>();
            list.add(Manifest.permission.CAMERA);
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            //被永久拒绝时引导用户去设置页开启
            if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
                new AppSettingsDialog.Builder(this).setTitle("权限说明")
                        .setRationale("扫码需要使用摄像头权限，为了正常使用，请允许摄像头权限!")
                        .build().show();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LogUtil.e(TAG, "授权成功:" + requestCode);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LogUtil.e(TAG, "用户授权失败,让用户手动开启 " + requestCode);
    }


    private class MainHandler extends Handler {
        /**
         * When the activity has been collected, pending messages return without acting.
         */
        private WeakReference<MainActivity> weakReference;

        public MainHandler(MainActivity mainActivity) {
            this.weakReference = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            MainActivity mainActivity = weakReference.get();
            if (mainActivity == null) return;
            switch (msg.what) {
                case KEY_SHOW_VIEW: { //开启线程，恢复缓存中未保存的行程
                    // Below Android 13 the trip restore needs read storage; without it cached trips
                    // stay until a later launch. From 13 on that permission cannot be granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || PermissionChecker.checkSelfPermission(MainActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) {
                        // The restore reads cache and database, so it runs off the main thread.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                isRestart = true;
                                saveTripFromDB();//断点续传
                            }
                        }.start();
                    }
                    break;
                }
                case KEY_SHOW_LODING: {
                    // Loads the Cordova launch URL into the web view.
                    loadUrl(mainActivity.launchUrl);
                    break;
                }
                case KEY_SHOW_START: {//加载启动页面，可以自定义
                    Intent intent = new Intent(mainActivity, BootPageActivity.class);
                    // The boot page result comes back as REQUEST_START_BOOT_CODE, which drives the
                    // permission check.
                    startActivityForResult(intent, REQUEST_START_BOOT_CODE);
                    break;
                }
                case KEY_SHOW_PERMISSIONS: {
                    requestPermission();
                    break;
                }
                case KEY_SHOW_WHILE: {
                    // msg.obj must be a String for this case; it is only logged.
                    String obj = (String) msg.obj;
                    LogUtil.d(TAG, "handleMessage: " + obj);
                    break;
                }
            }

        }
    }


}
