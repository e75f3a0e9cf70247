package com.draronex.dblite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The fault-code catalogue as the trouble-code jobs use it: installed from its asset, then looked up. */
@RunWith(RobolectricTestRunner.class)
public class FaultCodeCatalogueTest {

    private static JsonObject json(OBDModel m) {
        return new Gson().toJsonTree(m).getAsJsonObject();
    }

    @Test
    public void installsOnceAndDescribesCodes() {
        Context app = RuntimeEnvironment.getApplication();
        String path = DatabaseManager.installDatabase(app);
        assertEquals(new File(app.getFilesDir(), "xtooldb_1").getAbsolutePath(), path);
        long installed = new File(path).lastModified();
        assertEquals(path, DatabaseManager.installDatabase(app));
        assertEquals(installed, new File(path).lastModified());

        // no Chinese table: the base table answers in English
        DatabaseMaintainer db = new DatabaseMaintainer("zh-CN", path);
        List<OBDModel> found = db.getRecordsByProtocolCodes(new String[]{"P0420", "U0100", "P1999"}, 3);
        db.close();
        assertEquals(3, found.size());
        JsonObject p0420 = json(found.get(0));
        assertEquals("P0420", p0420.get("code").getAsString());
        assertEquals("Catalyst System Efficiency Below Threshold (Bank 1)", p0420.get("content").getAsString());
        assertEquals("Powertrain", found.get(0).getSystem());
        assertEquals("Auxiliary Emission Controls", found.get(0).getSubSystem());
        assertFalse(p0420.get("help").getAsString().isEmpty());
        assertEquals("Network", found.get(1).getSystem());
        // a code the catalogue lacks comes back alone, marked not found
        JsonObject unknown = json(found.get(2));
        assertEquals("P1999", unknown.get("code").getAsString());
        assertFalse(unknown.get("found").getAsBoolean());
        assertTrue(json(found.get(1)).get("found").getAsBoolean());

        // a keyword search, a page at a time: the second page goes on after the first
        db = new DatabaseMaintainer("en", path);
        JsonArray first = new Gson().toJsonTree(db.searchRecordsByCode("P04", 2, 0)).getAsJsonObject().getAsJsonArray("data");
        JsonArray second = new Gson().toJsonTree(db.searchRecordsByCode("P04", 2, 1)).getAsJsonObject().getAsJsonArray("data");
        db.close();
        assertEquals(2, second.size());
        assertFalse(first.contains(second.get(0)));
    }
}
