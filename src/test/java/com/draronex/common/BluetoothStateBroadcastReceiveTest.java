/*
 * Checks how the app follows the phone's Bluetooth switch and the adapter's link. The
 * BluetoothPage rule drives the page's Bluetooth calls, where 02 connects and 01 switches the
 * phone's Bluetooth, and it collects the pushes the page receives. Each test plugs in the adapter
 * at StandInVci.MAC, whitelists it and connects. It then turns Bluetooth off and on, or unplugs
 * the adapter, and reads the pushed status, whose code 1 comes with a type naming what was lost.
 */
package com.draronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.draronex.model.SharedPreferencesHelper;
import com.draronex.msg.BluetoothPage;
import com.peldatix.obdbluetooth.BleConnector;

import local.vci.StandInVci;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's reaction to the phone's Bluetooth being switched and to the adapter's link coming and going. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStateBroadcastReceiveTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    /**
     * Func 02 asks for a connection, which counts only if the status bt.linked() returns has code
     * 0.
     */
    private JSONObject connect() throws Exception {
        bt.call("02", null);
        JSONObject status = bt.linked();
        assertEquals(0, status.getInt("code"));
        return status;
    }

    /** "01" off: the link is dropped and "03" pushed; on again: the bound adapter is scanned for and reconnected. */
    @Test
    public void bluetoothOffReportsAndOnReconnects() throws Exception {
        StandInVci.plugIn(true);
        bt.start().whitelist(StandInVci.MAC);
        connect();

        assertEquals(0, bt.call("01", false).json(2000).getInt("code"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        BluetoothPage.adapterTurned(BluetoothAdapter.STATE_OFF);
        JSONObject status = bt.push();
        // Other pushes may arrive before the one of type 03, so those are read and skipped.
        while (!"03".equals(status.getJSONObject("data").getString("type"))) {
            status = bt.push();
        }
        assertEquals(1, status.getInt("code"));
        assertFalse(BleConnector.getInstance().isConnected());

        assertEquals(0, bt.call("01", true).json(2000).getInt("code"));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // adapterTurned sends the STATE_ON broadcast. Pushes are then read until one has code 0,
        // by which time the reconnect must be done.
        BluetoothPage.adapterTurned(BluetoothAdapter.STATE_ON);
        status = bt.linked();
        while (status.getInt("code") != 0) {
            status = bt.push();
        }
        assertTrue(BleConnector.getInstance().isConnected());
    }

    /** The adapter loses power: the ACL link drops, the device's details are cleared and the page hears "02". */
    @Test
    public void linkLossReportsTheDisconnect() throws Exception {
        StandInVci vci = StandInVci.plugIn(true);
        bt.start().whitelist(StandInVci.MAC);
        connect();
        assertTrue(BleConnector.getInstance().isBleConnected());
        // Connecting stored the adapter's SERIALNO, and losing the link must reset it to the empty
        // string.
        assertFalse("".equals(SharedPreferencesHelper.getInstance().get("SERIALNO", "")));

        vci.unplug();
        JSONObject status = bt.push();
        assertEquals(1, status.getInt("code"));
        assertEquals("02", status.getJSONObject("data").getString("type"));
        assertFalse(BleConnector.getInstance().isBleConnected());
        assertEquals("", SharedPreferencesHelper.getInstance().get("SERIALNO", ""));
    }
}
