/*
 * Switches the device torch through one shared instance whose status flag records the current
 * state. On Android M and later it drives camera id "0" through CameraManager. Earlier versions
 * open the legacy Camera, set torch flash mode and keep that Camera until close releases it.
 * converse picks open or close from status.
 */
package com.draronex.common;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.draronex.ad10.MainApplication;

public class FlashUtils {

    private static FlashUtils helper;
    private CameraManager manager;
    private Camera mCamera = null;
    /**
     * Records whether this class last turned the torch on; open and close return early when it
     * already matches the request.
     */
    private boolean status = false;
    private Context context;

    private FlashUtils() {
        // The application context is read once here, so MainApplication.app must be set before the
        // first getInstance call.
        context = MainApplication.app;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        }
    }

    public static FlashUtils getInstance() {
        if (helper == null) {
            helper = new FlashUtils();
        }
        return helper;
    }

    /**
     * 打开闪光灯
     */

    public boolean open() {
        if (status) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // If setTorchMode throws, status stays false and the method falls through to
                // return false.
                manager.setTorchMode("0", true);
                status = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            PackageManager pm = context.getPackageManager();
            // 先判断是否有闪光灯
            FeatureInfo[] features = pm.getSystemAvailableFeatures();
            // Returns false when no system feature is the camera flash, leaving the camera
            // unopened.
            for (FeatureInfo f : features) {
                if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) { // 判断设备是否支持闪光灯
                    if (null == mCamera) {
                        mCamera = Camera.open();
                    }
                    Camera.Parameters params = mCamera.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(params);
                    // The preview is started after torch mode is set; close stops it and releases
                    // the camera.
                    mCamera.startPreview();
                    status = true;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 关闭闪光灯
     */

    public void close() {
        if (!status) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                manager.setTorchMode("0", false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        }

        // Cleared even when setTorchMode throws CameraAccessException, so a later open tries
        // again.
        status = false;
    }

    /**
     * 切换闪光灯开关
     */
    public void converse() {
        if (status) {
            close();
        } else {
            open();
        }

    }
}
