/*
 * Reads and writes small values in the app's private SharedPreferences files and reports phone
 * build details. The "config" file holds the MAC, the tip state and a log-file creation time. A
 * separate "userProtoList" file holds a JSON list of integers kept most-recent-first. A
 * "privacy_policy" file holds the agreement flag. Each call fetches its preferences through the
 * MainApplication instance, so that instance must already exist.
 */
package com.draronex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draronex.ad10.MainApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedUtils {
    private static final String FileName = "config";

    /**
     * Returns null when no MAC has been stored.
     */
    public static String getMac() {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        return preferences.getString("MAC", null);
    }

    public static void setTempMAC(String mac) {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("MAC", mac);
        edit.apply();
    }

    public static String getTipState(){
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        // Defaults to an empty string when unset.
        return  preferences.getString("tip_state","");
    }

    public static void setTipState(String tip_state) {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("tip_state",tip_state);
        edit.apply();
    }


    private static final String userProtoList = "userProtoList";

    public static List<Integer> getUserProtoList() {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(userProtoList, Context.MODE_PRIVATE);
        // The default "[0]" means a first read returns the one-element list [0] rather than an
        // empty list.
        String s = preferences.getString(userProtoList, "[0]");
        Type type = new TypeToken<List<Integer>>() {
        }.getType();
        List<Integer> list = new Gson().fromJson(s, type);
        // Gson returns null for empty JSON text, so callers always get a list.
        if (list == null)
            return new ArrayList<>();
        return list;
    }

    /**
     * Moves the value to the front, or inserts it there if absent. For example, starting from [3,
     * 0], adding 0 gives [0, 3], and then adding 5 gives [5, 0, 3]; the list is then saved back as
     * JSON.
     */
    public static void addUserProto(int proto) {
        List<Integer> userProtoList = getUserProtoList();
        if (userProtoList.contains(proto)) {
            int indexOf = userProtoList.indexOf(proto);
            // indexOf returns an int, so this removes by position rather than by value.
            userProtoList.remove(indexOf);
            userProtoList.add(0, proto);

        } else {
            userProtoList.add(0, proto);
        }
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(SharedUtils.userProtoList, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(SharedUtils.userProtoList, new Gson().toJson(userProtoList));
        edit.apply();
    }


    public static void setLogCreateTime(Long time) {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("logFileCreate", time);
        edit.apply();
    }

    public static Long getLogCreateTime() {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        // Before any time is stored, this returns the current time, so an unset value looks like a
        // file created just now.
        return preferences.getLong("logFileCreate", System.currentTimeMillis());
    }

    /**
     * 是否同意协议
     *
     * @return true表示同意
     */
    public static boolean isAgree() {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences("privacy_policy", Context.MODE_PRIVATE);
        return preferences.getBoolean("agreed",false);
    }

    /**
     * 设置是否同意协议
     *
     * @param bValue true表示同意
     */
    public static void setAgree(boolean bValue) {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences("privacy_policy", Context.MODE_PRIVATE);
        // Uses commit, so the flag is written synchronously before returning, while the other
        // setters here use asynchronous apply.
        preferences.edit().putBoolean("agreed", bValue).commit();
    }

    /**
     * 获取当前手机系统版本号
     *
     * @return 系统版本号
     */
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取当前手机品牌和型号
     */
    public static String getSystemModel() {
        return android.os.Build.BRAND + ": " + android.os.Build.MODEL;
    }
}
