/*
 * Checks PermissionMessage: onWork replies only once location is prepared, checkLocationPermission
 * reports the grant, and openLocationPermission waits for the user's answer in PermissionActivity.
 * The first test clears every EventBus subscriber, records consent and grants the location and
 * Bluetooth permissions. It then inits UMManager, whose event starts the permission check, and
 * 1100 ms of looper time lets that check run. The second test starts without location granted and
 * completes the request by granting the permissions and passing the result to the activity.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.draronex.ad10.PageCall;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.UMManager;
import com.yanzhenjie.permission.PermissionActivity;

import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Location permission for the page: the onWork channel told when location is ready, checking and asking. */
@RunWith(RobolectricTestRunner.class)
public class PermissionMessageTest {
    /**
     * Fine and coarse location, granted and asked for together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static JSONObject func(String func) throws Exception {
        return new JSONObject().put("func", func);
    }

    @Test
    public void onWorkIsToldOnceTheConsentedAppHasLocation() throws Exception {
        // a fresh process: no activity of an earlier test hears the events
        Map<Object, ?> subscribers = ReflectionHelpers.getField(EventBus.getDefault(), "typesBySubscriber");
        // Iterates a copy of the keys, because unregister changes the map being read.
        for (Object s : new ArrayList<>(subscribers.keySet())) {
            EventBus.getDefault().unregister(s);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Records the user's consent before the page starts.
        SharedUtils.setAgree(true);
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        PageCall page = PageCall.start();
        PageCall.Call work = page.call("PermissionMessage", func("onWork"));
        // No reply within 100 ms: onWork holds its answer until location is ready.
        assertNull("nothing prepared yet", work.next(100));

        // the consent's event starts the permission check; location is then prepared
        UMManager.getInstance().init(app);
        PageCall.idle(1100);
        PageCall.Reply ready = work.next(2000);
        assertNotNull(ready);
        assertTrue(ready.keep);
        assertEquals("SUCCESS", ready.json().getString("msg"));
        // a later onWork hears it at once
        assertEquals(0, page.call("PermissionMessage", func("onWork")).json(2000).getInt("code"));
        // An unknown func is answered with code 1.
        assertEquals(1, page.call("PermissionMessage", func("noSuchFunc")).json(2000).getInt("code"));
    }

    @Test
    public void locationPermissionIsCheckedAndAskedFor() throws Exception {
        PageCall page = PageCall.start();
        JSONObject check = page.call("PermissionMessage", func("checkLocationPermission")).json(2000);
        // Without location granted: code 1, data false.
        assertEquals(1, check.getInt("code"));
        assertFalse(check.getBoolean("data"));

        // asked before (the system would show its dialog again): the answer waits for the user
        PackageManager pm = page.activity.getPackageManager();
        for (String p : LOCATION) {
            shadowOf(pm).setShouldShowRequestPermissionRationale(p, true);
        }
        PageCall.Call ask = page.call("PermissionMessage", func("openLocationPermission"));
        // The request starts PermissionActivity instead of answering, so no reply comes within 200
        // ms.
        assertNull(ask.next(200));
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        // Builds the started activity from the captured intent, grants the permissions, then gives
        // it request code 1 with both results 0, which is PackageManager.PERMISSION_GRANTED.
        PermissionActivity dialog = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        dialog.onRequestPermissionsResult(1, LOCATION, new int[]{0, 0});
        // Lets the result reach the page before the reply is read.
        PageCall.idle(200);
        JSONObject granted = ask.json(2000);
        assertEquals(0, granted.getInt("code"));
        assertTrue(granted.getBoolean("data"));
    }
}
