/*
 * Checks ActivityMessage's orientation call "01" and its network check through a started page.
 * Data 0 turns the activity to landscape, sets MainApplication.IsLandscape and sets the view's
 * system UI flags; 1 returns to portrait with flags 0. Data 2 leaves the orientation to the user,
 * and any other value answers code 1. checkNetState answers 1 on the default network and -1 once
 * the shadow ConnectivityManager has no active network.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page turns the app between landscape (full screen) and portrait, and asks for the network state. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMessageTest {

    /**
     * IsLandscape is static, so it is reset after the test to keep later tests in portrait.
     */
    @After
    public void portrait() {
        MainApplication.IsLandscape = false;
    }

    private static JSONObject call(PageCall page, String func, Object data) throws Exception {
        return page.call("ActivityMessage", new JSONObject().put("func", func).put("data", data)).json(2000);
    }

    @Test
    public void orientationAndNetworkState() throws Exception {
        PageCall page = PageCall.start();
        assertEquals(0, call(page, "01", 0).getInt("code"));
        // idle lets the main looper apply the change before the activity is checked.
        PageCall.idle(10);
        assertTrue(MainApplication.IsLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
        assertEquals(4871, page.activity.appView.getView().getSystemUiVisibility());

        assertEquals(0, call(page, "01", 1).getInt("code"));
        PageCall.idle(10);
        assertFalse(MainApplication.IsLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        assertEquals(0, page.activity.appView.getView().getSystemUiVisibility());

        assertEquals(0, call(page, "01", 2).getInt("code"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, page.activity.getRequestedOrientation());
        // A value that is not a known orientation number is refused with code 1.
        assertEquals(1, call(page, "01", "sideways").getInt("code"));

        assertEquals(1, call(page, "checkNetState", null).getInt("code"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, checkNetState reports -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, call(page, "checkNetState", null).getInt("code"));
    }
}
