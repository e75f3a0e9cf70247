/*
 * Checks the funcs a page asks for at its start: GuideMessage's isShowGuide, ConfigMessage's build
 * string, LanguageMessage with and without data, and the code CacheMessage gives. Each call is
 * read with a 2 s limit.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;

import com.draronex.ad10.PageCall;
import com.draronex.ad10.R;
import com.peldatix.memcache.MemFileCache;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the page asks at its start: the guide, the build, the language; the retired cache calls. */
@RunWith(RobolectricTestRunner.class)
public class PageInfoMessagesTest {
    private PageCall page;

    @Before
    public void start() {
        page = PageCall.start();
    }

    private JSONObject call(String service, String json) throws Exception {
        return page.call(service, new JSONObject(json)).json(2000);
    }

    @Test
    public void guideShowsOncePerNewVersion() throws Exception {
        // With no stored versionCode the guide is due (code 1); the first call then stores one, so
        // the next call gives 0, and a stored 169 makes it due again.
        new MemFileCache("guideMsgFlag").removeKey("versionCode");
        assertEquals(1, call("GuideMessage", "{func:'isShowGuide'}").getInt("code"));
        assertEquals(0, call("GuideMessage", "{func:'isShowGuide'}").getInt("code"));
        new MemFileCache("guideMsgFlag").putInt("versionCode", 169);
        assertEquals(1, call("GuideMessage", "{func:'isShowGuide'}").getInt("code"));
        // A request with no func is answered with code 500.
        assertEquals(500, call("GuideMessage", "{}").getInt("code"));
    }

    @Test
    public void buildLanguageAndCache() throws Exception {
        JSONObject build = call("ConfigMessage", "{func:'onBuildTypes'}");
        assertEquals(0, build.getInt("code"));
        assertEquals("V1.7.0 _2024-08-19 12:02:16", build.getString("data"));
        assertEquals(1, call("ConfigMessage", "{func:'other'}").getInt("code"));

        assertEquals(0, call("LanguageMessage", "{func:'01',data:'home'}").getInt("code"));
        // Without data, the reply's msg is the text_analysis_error string.
        assertEquals(page.activity.getString(R.string.text_analysis_error), call("LanguageMessage", "{func:'01'}").getString("msg"));

        // CacheMessage answers getAsJSONObject with code 406.
        assertEquals(406, call("CacheMessage", "{func:'getAsJSONObject',key:'k'}").getInt("code"));
    }
}
