/*
 * Calls HardwareMessage funcs from a started page and checks their effect on the activity window,
 * the camera torch and the BING_CODE preference. "03" sets or clears FLAG_KEEP_SCREEN_ON on the
 * window, and "01" turns the torch of camera 0 on and off. WCB_VehicleModelId stores its data as
 * BING_CODE, which @After empties again.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.WindowManager;

import com.draronex.ad10.PageCall;
import com.draronex.common.FlashUtils;
import com.draronex.model.SharedPreferencesHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

/** The phone's hardware for the page: screen kept on, torch, notch, phone type, the bound vehicle's code. */
@RunWith(RobolectricTestRunner.class)
public class HardwareMessageTest {

    /**
     * Every func used here answers within 2 s, so the reply is read at once.
     */
    private static JSONObject call(PageCall page, String func, Object data) throws Exception {
        return page.call("HardwareMessage", new JSONObject().put("func", func).put("data", data)).json(2000);
    }

    private static boolean screenKeptOn(PageCall page) {
        return (page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @After
    public void unbind() {
        SharedPreferencesHelper.getInstance().put("BING_CODE", "");
    }

    @Test
    public void screenTorchNotchPhoneTypeAndBoundVehicle() throws Exception {
        PageCall page = PageCall.start();
        assertEquals(0, call(page, "03", false).getInt("code"));
        assertFalse(screenKeptOn(page));
        assertEquals(0, call(page, "03", true).getInt("code"));
        assertTrue(screenKeptOn(page));
        // A null value is refused with code 1.
        assertEquals(1, call(page, "03", null).getInt("code"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera 0 is added to the CameraManager that FlashUtils keeps in its field manager, so
        // the torch calls find it.
        CameraManager cameras = ReflectionHelpers.getField(FlashUtils.getInstance(), "manager");
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertEquals(0, call(page, "01", true).getInt("code"));
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(0, call(page, "01", false).getInt("code"));
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        // "02" answers through its data field, which is 0 in this setup.
        assertEquals(0, call(page, "02", null).getInt("data"));
        assertEquals(0, call(page, "getPhoneType", null).getInt("code"));

        // This func's reply is not read; idle(10) lets the store run before the value is read
        // back.
        page.call("HardwareMessage", new JSONObject("{func:'WCB_VehicleModelId',data:'VW-0815'}"));
        PageCall.idle(10);
        assertEquals("VW-0815", SharedPreferencesHelper.getInstance().get("BING_CODE", ""));
    }
}
