/*
 * Drives the page's BluetoothMessage funcs through the BluetoothPage rule against the StandInVci
 * adapter. It checks each reply, the status pushes on the "04" channel, and the BleConnector and
 * ACache state the calls leave behind. Every test plugs the adapter in first, then starts the page
 * so the "04" channel is open before any call. Replies are read with time limits because the
 * adapter answers on its own thread.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;

import com.draronex.ad10.PageCall;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.peldatix.obdbluetooth.BleConnector;

import local.vci.StandInVci;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The page's Bluetooth calls against the stand-in adapter. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMessageTest {

    /**
     * A fresh rule per test: before() drops the singletons and grants the permissions, and after()
     * stops the page.
     */
    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    /** "02": the scan finds the bound adapter, reports it through ICallback, connects; "04" pushes the link. */
    @Test
    public void scanFindsTheBoundAdapterAndConnects() throws Exception {
        StandInVci.plugIn(true);
        bt.start().whitelist(StandInVci.MAC);

        // The scan answers within 5 s with code 0, and the found MAC is written to ACache under
        // key_last_mac.
        JSONObject reply = bt.call("02", null).json(5000);
        assertEquals(0, reply.getInt("code"));
        assertEquals(StandInVci.MAC, ACache.get(RuntimeEnvironment.getApplication()).getAsString("key_last_mac"));
        assertTrue(BleConnector.getInstance().isConnected());

        // linked() waits for isConnected and then for about 4 s of looper time, so the status read
        // here is the push that follows the link, not an earlier one.
        JSONObject status = bt.linked();
        assertEquals(0, status.getInt("code"));
        assertEquals("02", status.getJSONObject("data").getString("type"));
        assertTrue(status.getJSONObject("data").getBoolean("isNewVci"));
    }

    /** "03" connects to a MAC without a scan, "bluetoothStatus" tells the adapter state, "disconnect" drops the link. */
    @Test
    public void connectToMacStateAndDisconnect() throws Exception {
        StandInVci.plugIn(false);
        bt.start();
        // Connects by MAC alone: unlike the scan test, no whitelist call comes first.
        assertEquals(0, bt.call("03", StandInVci.MAC).json(5000).getInt("code"));
        // The adapter was enabled by the rule's before(), so the state is 1 here; after disable()
        // below it is 2.
        assertEquals(1, bt.call("bluetoothStatus", null).json(2000).getInt("data"));

        // The disconnect reply is not checked; the push that follows carries code 1 and connect
        // false.
        bt.call("disconnect", null).json(2000);
        JSONObject status = bt.push();
        assertEquals(1, status.getInt("code"));
        assertFalse(status.getJSONObject("data").getBoolean("connect"));
        assertFalse(BleConnector.getInstance().isConnected());

        BluetoothAdapter.getDefaultAdapter().disable();
        assertEquals(2, bt.call("bluetoothStatus", null).json(2000).getInt("data"));
    }

    /** "05" with no link scans and connects; "stopScan" ends a scan that found nothing. */
    @Test
    public void connectObdScansWhenUnlinkedAndStopScanEndsTheScan() throws Exception {
        StandInVci.plugIn(true);
        // A MAC the StandInVci adapter does not advertise, so the scan keeps running and stopScan
        // has an active scan to end.
        bt.start().whitelist("C4:7F:0E:AD:10:77");
        bt.call("02", null);
        // Lets the scan start on the main looper before the active scans are read.
        PageCall.idle(100);
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        bt.call("stopScan", null);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Binding the real MAC now lets "05", which finds no link, scan and connect by itself.
        bt.whitelist(StandInVci.MAC);
        bt.call("05", null);
        assertEquals(0, bt.linked().getInt("code"));
        assertTrue(BleConnector.getInstance().isConnected());
    }

    /** Without the location/Bluetooth permissions "02" explains them first; leaving the dialog pushes "03". */
    @Test
    public void scanWithoutPermissionsAsksAndReportsTheRefusal() throws Exception {
        // This runs after the rule's before(), so it undoes that grant for this test only.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BluetoothPage.PERMISSIONS);
        bt.start();
        bt.call("02", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Cancelling the explanation dialog is the refusal; idle(0) runs the posted work so that
        // the "03" push is sent.
        dialog.findViewById(R.id.btn_cancel).performClick();
        PageCall.idle(0);

        JSONObject status = bt.push();
        assertEquals(1, status.getInt("code"));
        assertEquals("03", status.getJSONObject("data").getString("type"));
    }
}
