/*
 * Exercises the page's "SettingMassage" channel end to end through PageCall. Each test sends a
 * func code with optional data, waits up to 2 s for the JSON reply, and checks its code, msg or
 * data against the ACache store and the application's resource configuration. The unit list cached
 * under "key_acache" is the shared state: it is cleared before and after every test. The saved
 * locale is put back to "EN" afterwards, so no test sees another's settings. Setup drops the
 * registered SettingMassage instance from MessageUtils' map before a new page starts.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.common.LanguageUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The settings page: units, the app language, the language list, debug flag, server, clearing packages. */
@RunWith(RobolectricTestRunner.class)
public class SettingMassageTest {
    private PageCall page;

    @Before
    public void start() {
        // one message object per process: the one an earlier test's application made goes
        ReflectionHelpers.<Map<?, ?>>getField(MessageUtils.getInstance(), "map").remove(SettingMassage.class.getName());
        page = PageCall.start();
        // This runs after PageCall.start() because ACache needs the page's activity as its
        // context; the unit test relies on starting with no cached list.
        ACache.get(page.activity).remove("key_acache");
    }

    @After
    public void restore() {
        // Runs even when an assertion failed midway, so a test that left the language on "CN"
        // cannot change how later tests read resources.
        ACache.get(page.activity).remove("key_acache");
        ACache.get(page.activity).put("key_save_Locale", "EN");
    }

    /**
     * With null data, org.json's put removes the key, so the handler receives a request with no
     * "data" field at all rather than a JSON null.
     */
    private JSONObject setting(String func, Object data) throws Exception {
        return page.call("SettingMassage", new JSONObject().put("func", func).put("data", data)).json(2000);
    }

    /**
     * A linear search by id; throwing AssertionError makes a missing unit fail the test with its
     * id instead of a NullPointerException later.
     */
    private static JSONObject unit(JSONArray units, String id) throws Exception {
        for (int i = 0; i < units.length(); i++) {
            if (units.getJSONObject(i).getString("id").equals(id)) {
                return units.getJSONObject(i);
            }
        }
        throw new AssertionError("no unit " + id);
    }

    @Test
    public void unitsAreListedAndChanged() throws Exception {
        String error = page.activity.getString(R.string.text_analysis_error);
        // The expected text comes from the string resource, so the check holds whatever locale the
        // resources currently use.
        assertEquals(error, setting("04", new JSONObject("{id:'01',unit:'KM'}")).getString("msg")); // nothing cached yet

        // Listing with "03" is what fills the cache, which is why the same "04" request that
        // failed above succeeds on the next try.
        JSONArray units = setting("03", null).getJSONArray("data");
        assertEquals(5, units.length());
        assertEquals("MILE", unit(units, "01").getJSONArray("values").getString(0));
        assertEquals(page.activity.getString(R.string.text_unit_temp), unit(units, "02").getString("showName"));

        assertEquals(0, setting("04", new JSONObject("{id:'01',unit:'KM'}")).getInt("code"));
        assertEquals("KM", unit(setting("03", null).getJSONArray("data"), "01").getString("value"));
        // An id that is not in the list of five answers code 1, while missing data answers the
        // analysis error message.
        assertEquals(1, setting("04", new JSONObject("{id:'09',unit:'KM'}")).getInt("code"));
        assertEquals(error, setting("04", null).getString("msg"));

        // a list saved before the volume unit existed gets it added
        JSONArray four = new JSONArray(ACache.get(page.activity).getAsString("key_acache"));
        // Index 4 is the fifth and last entry, the volume unit "05", so the stored list keeps only
        // the first four units and unit 01's changed value.
        four.remove(4);
        ACache.get(page.activity).put("key_acache", four.toString());
        // The repaired list must keep the earlier "KM" choice for unit 01 and add unit 05 again
        // with its default values.
        JSONArray repaired = setting("03", null).getJSONArray("data");
        assertEquals("KM", unit(repaired, "01").getString("value"));
        assertEquals("L", unit(repaired, "05").getJSONArray("values").getString(1));
    }

    @Test
    public void languageChangesTheAppAndTheCatalogueCulture() throws Exception {
        // "CN"/"CN" is saved as "CN", sets the configuration locale to zh_CN, and LanguageUtils
        // reports it hyphenated as "zh-CN".
        assertEquals(0, setting("02", new JSONObject("{Language:'CN',Country:'CN'}")).getInt("code"));
        assertEquals("CN", ACache.get(page.activity).getAsString("key_save_Locale"));
        assertEquals(Locale.SIMPLIFIED_CHINESE, MainApplication.getInstance().getResources().getConfiguration().locale);
        assertEquals("zh-CN", LanguageUtils.getLanguage());

        // Empty language and country fall back to English: "EN" is saved and the locale has no
        // country part ("en").
        assertEquals(0, setting("02", new JSONObject("{Language:'',Country:''}")).getInt("code"));
        assertEquals("EN", ACache.get(page.activity).getAsString("key_save_Locale"));
        assertEquals("en", MainApplication.getInstance().getResources().getConfiguration().locale.toString());

        assertEquals(1, setting("02", null).getInt("code"));
        JSONArray languages = setting("01", null).getJSONArray("data");
        assertTrue(languages.length() > 0);
        assertFalse(languages.getJSONObject(0).getString("Country").isEmpty());
    }

    @Test
    public void debugFlagServerAndClearingPackages() throws Exception {
        // The expected code is read from Constants, so the test passes in both debug (-1) and
        // non-debug (0) builds.
        assertEquals(Constants.isDebug() ? -1 : 0, setting("isDebug", null).getInt("code"));
        assertEquals(Constants.baseUrl, setting("ApiDomain", null).getString("data"));

        // mkdirs is needed because createNewFile does not create parent folders; asserting its
        // result proves the file did not exist before clearCache ran.
        File pack = new File(page.activity.getFilesDir(), "Vehicles/AD_OBD/V1.02/libscan.so");
        pack.getParentFile().mkdirs();
        assertTrue(pack.createNewFile());
        // The reply's data is the string "true", not a JSON boolean.
        assertEquals("true", setting("clearCache", null).getString("data"));
        assertFalse(pack.exists());
    }
}
