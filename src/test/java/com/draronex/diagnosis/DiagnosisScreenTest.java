/*
 * Walks the OBD run's menus to check how each screen type reaches the page as an AppMessage with
 * its code, and how input(pt, key, parameters) answers go back to the engine. The codes covered
 * are 1 menu, 35 unit list, 37 topology, 9 trouble codes, 4 message box, 2 grid, 13 live-data
 * choice, 10 live data, 11 actuation, 8 version, 15 test results, 5 and 6 forms, and 22 coding.
 * Every test starts on the main menu that setUp waits for, and unit() moves through the unit list
 * to a unit's own menu. Screens that refresh are read in loops of up to ten until the expected
 * value shows. Each answer carries the code of the screen it is for.
 */
package com.draronex.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each screen type of a diagnosis run, from the engine through the processors to the page (one
 * AppMessage {code, body} each), and the page's answers back to the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisScreenTest {
    /**
     * Keys the page sends: ESC leaves a screen, OK confirms a form or a selection of live data.
     */
    private static final int ESC = 0xFFFC, OK = 0xFFFA;
    private DiagnosisPage p;

    @Before
    public void setUp() throws Exception {
        p = DiagnosisPage.open();
        // Waiting for screen 1 here means every test begins with the engine blocked on the main
        // menu.
        p.run("runDiaZero", "{runType:2}").screen(1);
    }

    @After
    public void tearDown() {
        DiagnosisPage.finish();
    }

    /** Main menu item, then a control unit's menu item. */
    private void unit(int unit, int item) throws Exception {
        // Item 1 of the main menu opens the unit list, where the index picks a unit and opens its
        // menu. The last input picks an item there and leaves that screen for the caller to read;
        // for example, unit(0, 1) opens the first unit's trouble codes.
        p.input(1, 1).screen(35);
        p.input(35, unit).screen(1);
        p.input(1, item);
    }

    @Test
    public void quickTestScansThenShowsTheTopologyWhoseRowOpensThatUnit() throws Exception {
        p.input(1, 0);
        // Quick test sends screens of code 3 with an empty body while scanning; five of them are
        // read before the topology screen.
        for (int i = 0; i < 5; i++) {
            assertEquals("", p.reply(3).getString("body"));
        }
        JSONObject topo = p.screen(37);
        assertEquals("1 fault(s)", DiagnosisPage.item(topo.getJSONArray("items"), "name", "Anti-lock brake system").getString("value"));
        assertEquals("Enter", topo.getJSONArray("buttons").getJSONObject(0).getString("text"));

        // Parameter "2" is the chosen row's index, as a string as the page sends it; button 0
        // (Enter) then opens that unit's menu.
        p.input(37, 0, "2");
        assertEquals("Anti-lock brake system", p.screen(1).getString("title"));
    }

    @Test
    public void controlUnitListOpensTheChosenUnit() throws Exception {
        p.input(1, 1);
        JSONArray units = p.screen(35).getJSONArray("items");
        assertEquals(5, units.length());
        assertEquals(1, DiagnosisPage.item(units, "text", "Body control module").getInt("status"));
        assertEquals(0, DiagnosisPage.item(units, "text", "Airbag control module").getInt("status"));

        // The key on the unit list is the row index, and index 4 is the body control module.
        p.input(35, 4);
        assertEquals("Body control module", p.screen(1).getString("title"));
    }

    @Test
    public void troubleCodesAreErasedOnlyAfterTheUserConfirms() throws Exception {
        unit(0, 1);
        // The message box's flag differs with its kind: 0x0E on the reading box here, and 4 on the
        // question box below.
        assertEquals(0x0E, p.screen(4).getInt("flag"));
        JSONArray codes = p.screen(9).getJSONArray("items");
        assertEquals("Current", DiagnosisPage.item(codes, "name", "P0301").getString("state"));
        DiagnosisPage.item(codes, "name", "P0420");

        // This key on the code list brings a question box with flag 4; key 7 answers no, and the
        // list comes back with both codes still there.
        p.input(9, 0xFFF1);
        assertEquals(4, p.screen(4).getInt("flag"));
        p.input(4, 7); // no
        assertEquals(2, p.screen(9).getJSONArray("items").length());

        p.input(9, 0xFFF1).screen(4);
        // Key 6 answers yes; a progress box and then a result box follow, and key 1 closes the
        // result so the list is sent again, now empty.
        p.input(4, 6); // yes
        assertEquals("Erasing trouble codes...", p.screen(4).getString("text"));
        assertEquals("Trouble codes erased.", p.screen(4).getString("text"));
        p.input(4, 1);
        assertEquals(0, p.screen(9).getJSONArray("items").length());
    }

    @Test
    public void freezeFrameOfTheFocusedCodeIsAGrid() throws Exception {
        unit(0, 1);
        p.screen(9);
        // Parameter "1" is the focused row, P0420, the second code; its freeze frame comes as a
        // grid whose row cols are name, value and unit.
        p.input(9, 0xFFF5, "1");
        JSONObject grid = p.screen(2);
        assertEquals("Freeze frame P0420", grid.getString("title"));
        assertEquals("[\"Engine speed\",\"1135\",\"rpm\"]", grid.getJSONArray("rows").getJSONObject(0).getJSONArray("cols").toString());

        p.input(2, ESC);
        p.screen(9);
    }

    @Test
    public void zooRequestsAreAnsweredByTheServer() throws Exception {
        // Unit 2's code list has C0035 first, hence index "0" below.
        unit(2, 1);
        p.screen(9);
        p.input(9, 0xFFE0, "0"); // online help for C0035
        // The text matches the C0035 row that DiagnosisPage writes into the server's dtc.txt.
        assertEquals("Left front wheel speed sensor", p.screen(4).getString("text"));
        p.input(4, 1).screen(9);
        // ESC backs out one level at a time: code list, unit menu, unit list, then the main menu.
        p.input(9, ESC).screen(1);
        p.input(1, ESC).screen(35);
        p.input(35, ESC).screen(1);

        p.input(1, 2).screen(1);
        p.input(1, 4); // security access: the server's key for the engine's seed
        assertEquals("Security access granted.", p.screen(4).getString("text"));
    }

    @Test
    public void chosenLiveDataComeWithTheirReferencesAndChange() throws Exception {
        unit(0, 3);
        JSONObject list = p.screen(13);
        assertEquals("Engine speed", list.getJSONArray("items").getString(0));
        // At most 7 items may be chosen; the OK answer below sends one "1" or "0" per item,
        // choosing the first two.
        assertEquals(7, list.getInt("maxSelectedNum"));

        p.input(13, OK, "1", "1", "0", "0", "0", "0", "0");
        JSONObject cds = p.screen(10);
        JSONArray items = cds.getJSONArray("items");
        assertEquals(2, items.length());
        // ref holds the reference range as text.
        assertEquals("[650, 850]", DiagnosisPage.item(items, "name", "Engine speed").getString("ref"));
        String rpm = items.getJSONObject(0).getString("value");
        String now = rpm;
        // Values change only on later refreshes; a refresh without items keeps the old value, and
        // at most ten screens are read.
        for (int i = 0; i < 10 && now.equals(rpm); i++) {
            JSONArray next = p.screen(10).optJSONArray("items");
            now = next == null ? rpm : next.getJSONObject(0).getString("value");
        }
        assertNotEquals(rpm, now);

        // the page's select on the live data screen goes through the settings service
        p.page.call("SettingMassage", new JSONObject("{func:diagnosisSelect,data:{key:65532,parameters:[]}}"));
        // Key 65532 is ESC (0xFFFC), and the selection screen 13 comes back.
        p.screen(13);
    }

    @Test
    public void actuationButtonSwitchesItsActuatorAndEscLeaves() throws Exception {
        unit(0, 4);
        JSONObject act = p.screen(11);
        assertEquals("Off", DiagnosisPage.item(act.getJSONArray("items"), "name", "Fuel pump relay").getString("value"));
        assertEquals("Fuel pump relay", act.getJSONArray("buttons").getJSONObject(0).getString("text"));

        p.input(11, 0); // the live page sends only the rows that changed
        String pump = "Off";
        // The relay's value is only read when its row is in the update; otherwise the last value
        // is kept.
        for (int i = 0; i < 10 && pump.equals("Off"); i++) {
            JSONArray items = p.screen(11).getJSONArray("items");
            pump = items.toString().contains("Fuel pump relay") ? DiagnosisPage.item(items, "name", "Fuel pump relay").getString("value") : pump;
        }
        assertEquals("On", pump);

        p.input(11, ESC);
        assertEquals("Engine control module", p.screen(1).getString("title"));
    }

    @Test
    public void versionAndTestResultPagesShowTheirRowsUntilAKey() throws Exception {
        unit(0, 0);
        JSONObject ver = p.screen(8);
        assertEquals("1200", DiagnosisPage.item(ver.getJSONArray("items"), "name", "Software version").getString("value"));
        // The version screen's own button key is sent back, so the test does not depend on a fixed
        // key value.
        p.input(8, ver.getJSONArray("buttons").getJSONObject(0).getInt("key"));

        p.screen(1);
        p.input(1, 5);
        JSONObject play = p.screen(15);
        assertEquals(4, play.getJSONArray("columns").length());
        assertEquals("[\"Misfire count cylinder 1\",\"27\",\"0\",\"10\"]",
                play.getJSONArray("rows").getJSONObject(2).getJSONArray("cols").toString());
        p.input(15, ESC);
        p.screen(1);
    }

    @Test
    public void answerSentBeforeItsScreenIsHeldUntilTheScreenIsShown() throws Exception {
        p.input(1, 1).screen(35);
        p.input(35, 0).screen(1);
        // Item 0 of this unit menu opens the version screen (8); the held ESC for 8 is applied
        // once it shows, and the run returns to the unit menu with no further answer.
        p.input(8, ESC); // for the version screen, not shown yet
        p.input(1, 0);
        assertEquals("ECU information", p.screen(8).getString("title"));
        assertEquals("Engine control module", p.screen(1).getString("title"));
    }

    @Test
    public void inputFormsGoBackToTheEngine() throws Exception {
        p.input(1, 2).screen(1);
        p.input(1, 1);
        JSONObject field = p.screen(5).getJSONArray("fields").getJSONObject(0);
        assertEquals("HEX", field.getString("fieldType"));
        // A value that is not hex is refused with a message box, and key 1 on it brings the form
        // back for another try.
        p.input(5, OK, "XYZ");
        assertTrue(p.screen(4).getString("text").contains("not a valid code"));
        p.input(4, 1).screen(5);
        p.input(5, OK, "C0FFEE");
        assertEquals("Injector code C0FFEE stored in the engine control module.", p.screen(4).getString("text"));
        p.input(4, 1).screen(1);

        p.input(1, 2);
        JSONArray fields = p.screen(6).getJSONArray("fields");
        // A choice field lists its options in defaultValue and its preselected one in
        // selectedValue; the answer sends one string per field, in field order.
        assertEquals("[\"6\",\"12\",\"24\"]", fields.getJSONObject(1).getJSONArray("defaultValue").toString());
        assertEquals("12", fields.getJSONObject(1).getString("selectedValue"));
        p.input(6, OK, "20000", "24");
        assertEquals("Next service in 20000 km or 24 months.", p.screen(4).getString("text"));
    }

    @Test
    public void codingFieldChangeIsShownThenWritten() throws Exception {
        p.input(1, 2).screen(1);
        p.input(1, 3);
        JSONObject hidden = p.screen(22);
        assertEquals("[\"1\"]", hidden.getJSONArray("fields").getJSONObject(0).getJSONArray("defaultValue").toString());
        assertFalse(hidden.getJSONArray("buttons").getJSONObject(0).getBoolean("enabled"));

        // Changing the field with these parameters sends screen 22 again with the new value and
        // the write button now enabled.
        p.input(22, 0xFFEF, "0", "0");
        hidden = p.screen(22);
        assertEquals("[\"0\"]", hidden.getJSONArray("fields").getJSONObject(0).getJSONArray("defaultValue").toString());
        assertTrue(hidden.getJSONArray("buttons").getJSONObject(0).getBoolean("enabled"));

        p.input(22, 0);
        assertEquals("Coding written to the body control module.", p.screen(4).getString("text"));
    }
}
