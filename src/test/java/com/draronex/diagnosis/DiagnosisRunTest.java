/*
 * Drives whole diagnosis runs through the page's DiagnosisMessage calls and checks the screens the
 * engine sends back. It covers the OBD menu, a maintenance run into the oil reset, an auto exam
 * chosen by package and VIN, and a private-protocol run that reads and then clears trouble codes.
 * It also covers the three ways a run ends: ESC from the user, the page's exit, and the adapter
 * disconnecting. DiagnosisPage.screen reads each screen by its code and skips the others. Screen
 * 14 is the end screen; errorCode 0 there means a normal end, after which isStartDiag is false.
 */
package com.draronex.diagnosis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.PageCall;
import com.ralmezo.platform.DiagnoseUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The diagnosis runs the page starts (runDiaZero, runAutoExam), from the server's package or
 * grant to the engine's screens, and the ways a run ends.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisRunTest {
    /**
     * Key the page sends to leave a screen; on the main menu it ends the run.
     */
    private static final int ESC = 0xFFFC;

    @After
    public void tearDown() {
        DiagnosisPage.finish();
    }

    @Test
    public void obdRunShowsTheEngineMenuUntilTheUserLeaves() throws Exception {
        DiagnosisPage p = DiagnosisPage.open().run("runDiaZero", "{runType:2}");
        JSONObject menu = p.screen(1);
        assertEquals("OBD", menu.getString("title"));
        // The whole items array is compared as text, so the order and number of menu entries both
        // matter.
        assertEquals("[\"Quick test\",\"Control units\",\"Special functions\",\"Vehicle information\"]",
                menu.getJSONArray("items").toString());
        assertTrue(DiagnoseUtils.getInstance().isStartDiag());

        p.input(1, ESC);
        assertEquals(0, p.screen(14).getInt("errorCode"));
        // The last reply sent on the run's call has keep false, so the callback is not kept for
        // further screens after the end screen.
        assertFalse(p.call.all().get(p.call.all().size() - 1).keep);
        assertFalse(DiagnoseUtils.getInstance().isStartDiag());
    }

    @Test
    public void maintenanceRunOpensTheSpecialFunctionsWhoseResetIsApplied() throws Exception {
        // This runId opens Special functions directly, not the OBD main menu that runType 2 shows.
        DiagnosisPage p = DiagnosisPage.open().run("runDiaZero", "{runType:0,runId:'<1,0,OIL>'}");
        assertEquals("Special functions", p.screen(1).getString("title"));
        p.input(1, 0);
        JSONObject spec = p.screen(12);
        assertEquals("14", DiagnosisPage.item(spec.getJSONArray("items"), "name", "Oil life remaining").getString("value"));
        assertEquals("Reset", spec.getJSONArray("buttons").getJSONObject(0).getString("text"));

        // Button 0 (Reset) changes the value only on a later refresh of screen 12. The loop
        // therefore reads up to 10 more screens until the value leaves 14, where a single read
        // could still show the old one.
        p.input(12, 0);
        String life = "14";
        for (int i = 0; i < 10 && life.equals("14"); i++) {
            life = DiagnosisPage.item(p.screen(12).getJSONArray("items"), "name", "Oil life remaining").getString("value");
        }
        assertEquals("100", life);
        // Button 1 leaves the function; ESC on the menu then ends the run, and reply(14) waits for
        // the end screen.
        p.input(12, 1);
        p.screen(1);
        p.input(1, ESC);
        p.reply(14);
    }

    @Test
    public void autoExamRunsThePackageOfTheVehicle() throws Exception {
        // diag_pack picks the SIMCAR package and vin is passed to the engine; item 3 of its menu
        // is the vehicle information screen, which returns the VIN unchanged.
        DiagnosisPage p = DiagnosisPage.open().run("runAutoExam", "{diag_pack:SIMCAR,vin:WVWZZZ1KZ8W000001,lang:EN}");
        assertEquals("SIMCAR", p.screen(1).getString("title"));
        p.input(1, 3);
        JSONArray vehicle = p.screen(8).getJSONArray("items");
        assertEquals("WVWZZZ1KZ8W000001", DiagnosisPage.item(vehicle, "name", "VIN").getString("value"));
    }

    @Test
    public void privateProtocolReportsTheCodesThenTheirClearing() throws Exception {
        // scanType 6 reads codes: a progress text on screen 4, then screen 14 with the codes in
        // data, their description matching the P0301 row DiagnosisPage writes into dtc.txt.
        DiagnosisPage p = DiagnosisPage.open()
                .run("runDiaZero", "{runType:1,folder:BMW,file:'ENG.bin',scanType:6,model_id:12,vin:WBA00000000000001}");
        assertEquals("Reading trouble codes...", p.screen(4).getString("text"));
        JSONObject end = p.screen(14);
        assertEquals(0, end.getInt("errorCode"));
        JSONObject code = end.getJSONArray("data").getJSONObject(0);
        assertEquals("P0301", code.getString("dtc_code"));
        assertEquals("Cylinder 1 misfire detected", code.getString("desc"));

        // scanType 7 clears the codes; here the end screen's data is a boolean result instead of a
        // code list.
        p.run("runDiaZero", "{runType:1,folder:BMW,file:'ENG.bin',scanType:7,model_id:12}");
        assertEquals("Clearing trouble codes...", p.screen(4).getString("text"));
        assertTrue(p.screen(14).getBoolean("data"));
    }

    @Test
    public void exitStopsTheRunSoANewOneStarts() throws Exception {
        DiagnosisPage p = DiagnosisPage.open().run("runDiaZero", "{runType:2}");
        p.screen(1);
        // No end screen is awaited: isStartDiag is already false when exit returns, so the next
        // run can start at once on the same page.
        p.exit();
        assertFalse(DiagnoseUtils.getInstance().isStartDiag());

        p.run("runDiaZero", "{runType:2}");
        assertEquals("OBD", p.screen(1).getString("title"));
    }

    @Test
    public void adapterDisconnectEndsTheRunWithTheEndScreen() throws Exception {
        DiagnosisPage p = DiagnosisPage.open().run("runDiaZero", "{runType:2}");
        p.screen(1);
        // The disconnect goes through the Bluetooth page message, yet the run still ends on screen
        // 14 with errorCode 0 rather than an error code.
        p.page.call("BluetoothMessage", new JSONObject("{func:disconnect}"));
        assertEquals(0, p.screen(14).getInt("errorCode"));
        assertFalse(DiagnoseUtils.getInstance().isStartDiag());
    }
}
