/*
 * Holds server endpoint URLs, each formed by appending a path to a configured base, along with
 * fixed key strings and two helpers that resolve folders under the app's files directory through
 * ContextHolder. Every URL is a static final built during class initialization from baseUrl,
 * FileBaseUrl or the private feedbackUrl. All three of these start from the same property value,
 * so every endpoint shares one server root.
 */
package com.draronex.common;

import com.draronex.utils.PrintLogUtils;

import java.io.File;

public class Constants {
    /**
     * baseUrl and FileBaseUrl come from the setting draronex.server (a system property, the
     * placeholder when unset) and are not final, but every URL below is built once at class
     * initialization; the setting must be in force before then, assigning a new base later does
     * not change them.
     */
    public static String FileBaseUrl = System.getProperty("draronex.server", "https://service.example/v2");
    /**
     * Copies the value rather than linking the two fields, so assigning FileBaseUrl afterward
     * leaves baseUrl unchanged.
     */
    public static String baseUrl = FileBaseUrl;
    /**
     * These key strings, and those below up to key_cache_totalDistance, each equal their field
     * name except the two hardware entries, which hold .bin file names; none of them depend on the
     * server base.
     */
    public static final String diagnoseKey = "diagnoseKey";
    public static final String app_upgrade = baseUrl + "/ad10_foreign.txt";
    public static final String app_upgrade_foreign = baseUrl + "/ad10.txt";
    public static final String appUpgradeUrl = baseUrl + "/terminal/lastVersion";
    public static final String getOssDirectParam = baseUrl + "/login/getOssDirectParam";
    public static final String key_hardware = "ble_obd.bin";
    public static final String key_hardware_new = "ble_obd_new.bin";
    public final static String key_setting_unit = "key_setting_unit";
    public static final String key_save_Locale = "key_save_Locale";
    public static final String key_last_mac = "key_last_mac";
    public static final String key_curr_mac = "key_curr_mac";
    public static final String key_curr_mac_fframes = "key_curr_mac_fframes";
    public static final String key_user_ID = "key_user_ID";//user login ID
    public static final String key_open_location = "key_open_location";
    public static final String key_cache_run_avgfuel = "key_cache_run_avgfuel";
    public static final String key_cache_run_avgfuel_time = "key_cache_run_avgfuel_time";
    public static final String key_cache_totalDistance = "key_cache_totalDistance";

    public static final String logcat_upload = FileBaseUrl + "/feedback/upload";
    public static final String uploadDiagnosticLog = FileBaseUrl + "/feedback/diagnostic";
    public static final String travel_upload = baseUrl + "/trip/add";
    public static final String travel_month = baseUrl + "/trip/getMonth";
    public static final String travel_dataPerMonth = baseUrl + "/trip/getDataByMonth";
    public static final String travel_getMonthStatistics = baseUrl + "/trip/getMonthStatistics";

    /**
     * Asks the PrintLogUtils singleton on each call, so the result follows the current print
     * setting rather than a value fixed at startup.
     */
    public static boolean isDebug()
    {
        return PrintLogUtils.getInstance().isPrint();
    }

    /**
     * Requires ContextHolder to hold a context. A separator is appended only when missing, so
     * /a/files and /a/files/ both return /a/files/.
     */
    public static String getDiagnosisDir()
    {
        String applicationFilesDir = ContextHolder.getContext().getFilesDir().getPath();
        if (!applicationFilesDir.endsWith(File.separator))
            applicationFilesDir = applicationFilesDir + File.separator;
        return applicationFilesDir;
    }

    // creates the "xlsFiles" folder under the app files dir if missing
    public String dowFilePath()
    {
        String applicationFilesDir = ContextHolder.getContext().getFilesDir().getPath();
        if (!applicationFilesDir.endsWith(File.separator))
            applicationFilesDir = applicationFilesDir + File.separator;
        String xlsDir = applicationFilesDir + File.separator + "xlsFiles";
        File file = new File(xlsDir);
        // mkdir makes only the final folder, and the path is returned whether or not that call
        // succeeds.
        if (!file.exists())
            file.mkdir();
        return xlsDir;
    }

    /**
     * Private base used only by the feedbackSubmit group below; it takes the same setting as
     * baseUrl.
     */
    private static final String feedbackUrl = baseUrl;
    /**
     * User account endpoints; Register below is the bare /user path.
     */
    public static final String Login = baseUrl + "/user/login";
    public static final String LoginByEmail = baseUrl + "/user/loginByEmail";
    public static final String LoginRelease = baseUrl + "/user/release";
    public static final String GETCODE = baseUrl + "/user/sendSmsCode";
    public static final String feedback = baseUrl + "/feedback/add";
    public static final String feedbacked = baseUrl + "/feedback/added";

    /**
     * This group is built from feedbackUrl, so it sits on the same root as the other endpoints,
     * under /advancer.
     */
    public static final String feedbackSubmit = feedbackUrl + "/advancer/submit";
    public static final String feedbackReply = feedbackUrl + "/advancer/reply";
    public static final String feedbackResolve = feedbackUrl + "/advancer/resolve";
    public static final String feedbackGet = feedbackUrl + "/advancer/get";
    public static final String feedbackGetreply = feedbackUrl + "/advancer/getreply";

    public static final String Register = baseUrl + "/user";
    public static final String resetPsw = baseUrl + "/user/resetPsw";
    /**
     * verifyEmail, and getcars, scanVin, delCar, updateCar, AddRecordsFuel, Addfault and
     * AddPerforman below it, end in a slash, so text a caller appends becomes the last path
     * segment; delCar and updateCar hold the same string.
     */
    public static final String verifyEmail = baseUrl + "/user/verifyEmail/";
    public static final String ifexistEmail = baseUrl + "/user/ifexistEmail";
    public static final String getcars = baseUrl + "/car/searchByUserId/";
    public static final String updateCarStandard = baseUrl + "/car/updateCarStandard";
    public static final String scanVin = baseUrl + "/car/scanVin/";
    public static final String delCar = baseUrl + "/car/";
    public static final String updateCar = baseUrl + "/car/";
    public static final String addCar = baseUrl + "/car";
    public static final String manualCar = baseUrl + "/car/manual";
    public static final String getTop = baseUrl + "/consume/getTop";
    public static final String AddRecordsFuel = baseUrl + "/consume/";
    public static final String faultgetTop = baseUrl + "/fault/getTop";
    public static final String Addfault = baseUrl + "/fault/";
    public static final String performanTop = baseUrl + "/performance/getTop";
    public static final String AddPerforman = baseUrl + "/performan/";
    public static final String app_log = baseUrl + "/oper";

    public static final String getDTCInfo = baseUrl + "/diagnose/proxy";
    public static final String getPinCode = baseUrl + "/diagnose/pin";
    public static final String predictBindCar = baseUrl + "/vehicle/preBind";
    public static final String bindCar = baseUrl + "/vehicle/bindOk";
    public static final String UnBingCar = baseUrl + "/vehicle/unbind";

    public static final String searchByVin = baseUrl + "/diagnose/divideByVin/v2";
    public static final String searchAllCars = baseUrl + "/vehicle/myCars";
    public static final String addNewCar = baseUrl + "/vehicle/add";
    public static final String delNewCar = baseUrl + "/vehicle/delete";
    public static final String updateNewCar = baseUrl + "/vehicle/modify";

    //行程分析
    public static final String addTravel = FileBaseUrl + "/driveRecord/add";
    /**
     * Unlike the groups around them these use FileBaseUrl, and getTravelByMonth and
     * getTravelDetail end in a slash for an appended segment.
     */
    public static final String getTravelByMonth = FileBaseUrl + "/driveRecord/query/";
    public static final String getTravelByMonthAnalysis = FileBaseUrl + "/driveRecord/analysis";
    public static final String getTravelDetail = FileBaseUrl + "/driveRecord/detail/";

    public static final String getPluginVersion = baseUrl + "/device/lastVersion";

    /**
     * throttleUpload and throttleRecord end in a slash like the car URLs, while feedOptions
     * between them does not.
     */
    public static final String throttleUpload = baseUrl + "/throttle/upload/";
    public static final String feedOptions = baseUrl + "/feedback/options";
    public static final String throttleRecord = baseUrl + "/throttle/record/";
    //查询设备信息
    public static final String searchDeviceInfo = baseUrl + "/device/info";
    public static final String reportDeviceVersion = baseUrl + "/device/report";
    public static final String getFeedbackRecord = baseUrl + "/feedback/myFeedback";


    /**
     * Sits under /terminal, beside appUpgradeUrl.
     */
    public static final String StatisticalData = baseUrl + "/terminal/event/collect";


}
