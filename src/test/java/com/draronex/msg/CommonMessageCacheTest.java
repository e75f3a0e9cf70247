/*
 * Checks that CommonMessage's WCB_SaveCacheData keeps a sign-in only when its JSON carries code 0,
 * writing it to ACache, MainApplication and TravelMgr. It also checks that WCB_WeiXinAPI sends no
 * reply while online but answers code -100 when there is no active network. Drive.user(null, null)
 * runs before and after the test, so no signed-in user is carried between tests.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;
import com.draronex.common.ACache;
import com.draronex.manager.Drive;
import com.draronex.manager.TravelMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page hands the app a WeChat sign-in to keep, and WeChat payment parameters. */
@RunWith(RobolectricTestRunner.class)
public class CommonMessageCacheTest {

    @After
    public void signOut() {
        Drive.user(null, null);
    }

    /**
     * Wraps the page's sign-in JSON, as a string, in cacheData with cacheType 1.
     */
    private static JSONObject saved(String cacheData) throws Exception {
        return new JSONObject().put("func", "WCB_SaveCacheData")
                .put("data", new JSONObject().put("cacheType", 1).put("cacheData", cacheData));
    }

    @Test
    public void weChatSignInIsKeptAndPaymentOnlyLogged() throws Exception {
        Drive.user(null, null);
        PageCall page = PageCall.start();
        // A result with code 3 is not kept: the user key stays empty.
        page.call("CommonMessage", saved("{\"code\":3,\"data\":{\"userid\":\"wx-0\"}}"));
        assertNull(ACache.get(page.activity).getAsString("user"));

        PageCall.Call keep = page.call("CommonMessage", saved("{\"code\":0,\"data\":{\"userid\":\"wx-1\",\"token\":\"t-1\",\"nickname\":\"Li\"}}"));
        assertEquals("wx-1", new JSONObject(ACache.get(page.activity).getAsString("user")).getString("userid"));
        assertEquals("wx-1", ACache.get(page.activity).getAsString("key_user_ID"));
        assertEquals("t-1", MainApplication.getInstance().user.token);
        assertEquals("Li", TravelMgr.Companion.getUser().nickname);
        // The save sends no reply to the page: nothing arrives within 100 ms.
        assertNull(keep.next(100));

        JSONObject pay = new JSONObject("{func:'WCB_WeiXinAPI',data:{appId:'wx',prepayId:'p1',sign:'s'}}");
        assertNull(page.call("CommonMessage", pay).next(100));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same payment call now answers at once with code -100.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-100, page.call("CommonMessage", pay).json(2000).getInt("code"));
    }
}
