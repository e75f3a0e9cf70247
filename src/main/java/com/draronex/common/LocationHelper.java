/*
 * Keeps one application-wide helper that gets location permission and relays fixes from
 * MainActivity to a single caller. start() stores the callback and requests fine and coarse
 * location, through AndPermission on API 23 and later and as granted on older versions. Both the
 * success path and the denial path then run reqlocation(), which either reports onFailure or
 * registers a listener with MainActivity. Every fix is kept for reqLastLocation(), but it reaches
 * the callback only while the static isOpenTravel flag is true.
 */
package com.draronex.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.draronex.ad10.MainActivity;
import com.draronex.ad10.MainApplication;
import com.draronex.obd.PermissionSetting;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.source.ContextSource;

public class LocationHelper {
    /**
     * Shared across the app; the listener forwards fixes only while it is true, and close() sets
     * it back to false.
     */
    public static boolean isOpenTravel = false;
    private static LocationHelper helper;
    private Context context;
    private CallBack callBack = null;
    private Location mLastLocation;

    private LocationHelper(Context context){
        this.context = context;
    }

    /**
     * Lazily built on the application instance, so the singleton holds no activity context.
     */
    public static LocationHelper getInstance(){
        if (helper == null){
            helper = new LocationHelper(MainApplication.getInstance());
        }
        return helper;
    }


    /**
     * Returns true when the permission is NOT granted.
     */
    private boolean checkSelfPermission(String permission){
        if(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
            return true;
        }
        return false;
    }


    private void reqPermission(IPermission permission){
        String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AndPermission.with(context)
                    .permission(permissions)
                    .rationale((context, permissions2, executor) -> executor.execute())
                    .onGranted(permissions1 -> permission.succeed())
                    .onDenied(permissions1 -> {
                        permission.failure();
                        // When a permission has been denied permanently, control passes to
                        // PermissionSetting after the caller's failure() runs.
                        if (AndPermission.hasAlwaysDeniedPermission(context, permissions1)) {
                            new PermissionSetting(new ContextSource(context)).execute();
                        }
                    })
                    .start();
        }else{
            permission.succeed();
        }
    }

    MainActivity.LocationStart locationStart = new MainActivity.LocationStart() {
        @Override
        public void onLocationInfo(Location info) {
            // Stored before the gate below, so reqLastLocation() sees fixes even while they are
            // not forwarded.
            mLastLocation = info;
            // A fix reaches the callback only when a callback is set and isOpenTravel is true;
            // otherwise it is just stored.
            if (callBack != null && isOpenTravel == false)
                return;
            if (callBack != null)
                callBack.doLocation(info);
        }
    };

    /**
     * Replaces any earlier callback, so only the most recent caller receives fixes.
     */
    public void start(CallBack callBack){
        this.callBack = callBack;
        reqPermission(new IPermission() {
            @Override
            public void succeed() {
                reqlocation();
            }

            @Override
            public void failure() {
                Toast.makeText(context, "no permission get location", Toast.LENGTH_SHORT).show();
                // The denial path still rechecks the permissions, so the caller gets onFailure
                // from reqlocation() only if both permissions are missing.
                reqlocation();
            }
        });
    }

    private void reqlocation(){
        // Failure needs both permissions denied; with only one of them granted, the listener is
        // still registered.
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)){
            //没有权限，回调上一层
            Toast.makeText(context, "no permission get location", Toast.LENGTH_SHORT).show();
            callBack.onFailure();
        } else {
            MainActivity.getActivity().setLocationStart(locationStart);
        }
    }

    /**
     * Returns null until the first fix arrives.
     */
    public Location reqLastLocation(){
        return this.mLastLocation;
    }

    /**
     * Only clears the flag; the listener stays registered, so mLastLocation keeps updating.
     */
    public void close() {
        isOpenTravel = false;
    }

    public interface CallBack{
        void onFailure();
        void doLocation(Location location);
    }
}
