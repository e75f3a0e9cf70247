/*
 * Helpers around EasyPermissions for checking, requesting and recovering Android runtime
 * permissions, with ready-made request codes, tip strings and permission arrays for storage,
 * camera, audio recording and phone calls. A caller checks with checkPermission, asks with
 * requestPermission using a matching code, tip and array, and after a refusal calls
 * permShowDialog, which opens the app settings dialog only when a permission in the array was
 * permanently denied.
 */
package com.brivito.lib_third.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 权限工具类（读写、摄像头、录音、电话）
 *
 */
public class PermissionUtil {
    /**
     * Request codes come back to the activity's permission callback to identify which request
     * finished, so each must stay distinct; 0x04 is not used.
     */
    public static final int PERMISSION_READ_WRITE_CODE = 0x01;
    public static final int PERMISSION_CAMERA_CODE = 0x02;
    public static final int PERMISSION_RECORD_CODE = 0x03;
    public static final int PERMISSION_STUDY = 0X05;
    public static final int REQUEST_CALL_CODE = 0X06;

    /**
     * Tips are the rationale text passed to requestPermission; this one is in English while the
     * others are in Chinese.
     */
    public static final String PERMISSION_READ_WRITE_TIP = "For normal use, please allow read & write permission!";
    public static final String PERMISSION_CAMERA_TIP = "扫码需要使用摄像头权限，为了正常使用，请允许摄像头权限!";
    public static final String PERMISSION_RECORD_TIP = "为了正常使用，请允许录音权限!";
    public static final String PERMISSION_STUDY_TIP = "为了正常使用，请允许权限哦！";
    public static final String REQUEST_CALL_TIP = "为了正常使用，请允电话权限!";

    public static final String[] PERMS_WRITE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static final String[] PERMS_CAMERA = new String[]{
            Manifest.permission.CAMERA
    };
    public static final String[] PERMS_CALL = new String[]{
            Manifest.permission.CALL_PHONE
    };

    public static final String[] PERMS_RECORD = new String[]{
            Manifest.permission.RECORD_AUDIO
    };


    /**
     * 检查权限
     *
     * @param context        上下文
     * @param permissionCode 要检查的权限
     * @return boolean true->已获取权限
     */
    public static boolean checkPermission(Context context, String[] permissionCode) {

        // Returns true only if every permission in the array is already granted.
        return EasyPermissions.hasPermissions(context, permissionCode);

    }

    /**
     * 动态请求权限
     *
     * @param context         .上下文
     * @param tip             权限申请时提示内容
     * @param permissionsCode 请求码
     * @param permissionArray 请求的权限
     */
    public static void requestPermission(Activity context, String tip, int permissionsCode, String[] permissionArray) {

        //动态申请
        EasyPermissions.requestPermissions(
                context,
                tip,
                permissionsCode,
                permissionArray);

    }

    /**
     * 被永久拒绝了申请的权限去设置界面重新开启权限
     *
     * @param context         活动
     * @param permissionArray 检查权限
     */
    public static void permShowDialog(Activity context, String[] permissionArray) {
        List<String> reqPermList = permsTOList(permissionArray);
        // EasyPermissions takes a list here, hence the conversion; nothing happens while the user
        // can still be asked normally.
        if (EasyPermissions.somePermissionPermanentlyDenied(context, reqPermList)) {
            new AppSettingsDialog.Builder(context).build().show();
        }
    }


    public static List<String> permsTOList(String[] permissionArray) {
        List<String> permList = new ArrayList<>();
        // A null or empty array yields an empty list rather than null, so callers can pass the
        // result on without a null check.
        if (permissionArray != null && permissionArray.length > 0) {
            for (String value : permissionArray) {
                permList.add(value);
            }
        }

        return permList;
    }
}
