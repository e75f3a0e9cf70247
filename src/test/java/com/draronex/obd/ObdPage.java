package com.draronex.obd;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;
import com.draronex.msg.BluetoothPage;
import com.peldatix.obdcore.ObdNewManager;

import local.server.TestServer;
import local.vci.StandInVci;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the page linked to the stand-in adapter with the vehicle behind it, then the OBD
 * connection the page asks for ("05": the protocol scan), as a fresh app process would do it.
 */
public final class ObdPage {

    private ObdPage() {
    }

    /**
     * Plugs the adapter in and connects: through a scan ("02", the new-type adapter) or by its MAC
     * ("03", taken for the older type); returns the "05" status push.
     */
    public static JSONObject connect(BluetoothPage bt, boolean scan) throws Exception {
        TestServer.get();
        // Dropping the manager singleton and keyStreams makes connect rebuild them, as a new
        // process would; otherwise state from the last test carries over.
        ReflectionHelpers.setStaticField(ObdNewManager.class, "mObdManager", null);
        MainApplication.keyStreams = null;
        StandInVci.plugIn(scan);
        bt.start();
        if (scan) {
            // The MAC is whitelisted before "02", so the scan accepts the adapter.
            bt.whitelist(StandInVci.MAC);
            bt.call("02", null).json(5000);
        } else {
            bt.call("03", StandInVci.MAC).json(5000);
        }
        // Lets the connection settle before the status push is armed.
        PageCall.idle(1000);
        // Must precede "05", or the status push it answers is missed.
        bt.push();
        bt.call("05", null);
        // The protocol scan can take up to 30 s.
        return bt.status.json(30000);
    }

    /** ObdMessage.CmdToObd: the reply {code, msg, data}. */
    public static JSONObject cmd(PageCall page, String cmd, JSONObject parameter) throws Exception {
        JSONObject arg = new JSONObject().put("func", "CmdToObd").put("data", cmd);
        if (parameter != null) {
            arg.put("parameter", parameter);
        }
        return page.call("ObdMessage", arg).json(15000);
    }

    /** The vehicle's ignition (the stand-in engine reads it from this setting). */
    public static void ignition(boolean on) {
        if (on) {
            // Ignition counts as on whenever the property is absent; only "off" turns it off.
            System.clearProperty("obdcore.ignition");
        } else {
            System.setProperty("obdcore.ignition", "off");
        }
    }
}
