package com.draronex.common;

import static org.junit.Assert.assertEquals;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;
import com.draronex.ad10.R;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the app's own helpers, through the funcs that rest on them. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
    private PageCall page;

    @After
    public void english() {
        ACache.get(page.activity).put("key_save_Locale", "EN");
    }

    private JSONObject call(String message, String func, Object data) throws Exception {
        return page.call(message, new JSONObject().put("func", func).put("data", data)).json(5000);
    }

    /** LocaleHelper: the app's codes are countries for some languages (KR, TW), languages for others. */
    @Test
    public void appLanguageCodesGiveTheirLocales() throws Exception {
        page = PageCall.start();
        Object[][] codes = {{"KR", Locale.KOREAN}, {"TW", Locale.TRADITIONAL_CHINESE}, {"DE", Locale.GERMAN}};
        for (Object[] c : codes) {
            assertEquals(0, call("SettingMassage", "02", new JSONObject().put("Language", c[0]).put("Country", c[0])).getInt("code"));
            assertEquals(c[1], MainApplication.getInstance().getResources().getConfiguration().locale);
        }
    }

    /** MiscUtils: a culture's charset for the engine's texts goes by its language, by its region for Chinese. */
    @Test
    public void culturesPickTheirCharsets() {
        page = PageCall.start();
        assertEquals("CP1251", MiscUtils.cultureToCharsetName("ru-RU"));
        assertEquals("GBK", MiscUtils.cultureToCharsetName("zh-CN"));
        assertEquals("BIG5-HKSCS", MiscUtils.cultureToCharsetName("zh-TW"));
    }

    /** VinUtil: 17 characters without I, O and Q; case does not matter. */
    @Test
    public void vinCheckBeforeTheServerIsAsked() throws Exception {
        page = PageCall.start();
        String wrong = page.activity.getString(R.string.txt_wrong_format_of_vin_code);
        JSONObject withO = call("VehicleMessage", "WCB_SearchByVin", new JSONObject("{vin:'WBA3A5C5OCF256985'}"));
        assertEquals(-101, withO.getInt("code"));
        assertEquals(wrong, withO.getString("msg"));
        assertEquals(0, call("VehicleMessage", "WCB_SearchByVin", new JSONObject("{vin:'wba3a5c50cf256985'}")).getInt("code"));
    }
}
