package com.ralmezo.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.draronex.ad10.PageCall;
import com.draronex.ad10.R;
import com.draronex.msg.BluetoothPage;
import com.peldatix.obdbluetooth.BleConnector;

import local.vci.StandInVci;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** BluetoothHelper's scan (filter, 12 s timer, direct connect) and the dialogs it shows, from the page's "02". */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    /** An adapter that does not advertise is connected directly by its bound MAC when the 12 s scan ends. */
    @Test
    public void scanTimerConnectsDirectlyToTheBoundMac() throws Exception {
        // The test's contract is an adapter that does not advertise, so only the direct connect at
        // the timer's end can reach it.
        StandInVci.plugIn(false);
        bt.start().whitelist(StandInVci.MAC);
        PageCall.Call scan = bt.call("02", null);
        // At 11 900 ms the 12 s timer has not fired, so the call must still have no answer.
        PageCall.idle(11900);
        assertTrue(scan.all().isEmpty());
        // These last 100 ms reach exactly 12 000 ms, when the direct connect to the bound MAC
        // runs.
        PageCall.idle(100);
        assertEquals(0, scan.json(5000).getInt("code"));
        assertTrue(BleConnector.getInstance().isConnected());
    }

    /** An adapter outside the whitelist is left alone; with several bound MACs the scan ends as not found. */
    @Test
    public void adapterNotInTheWhitelistIsNotFound() throws Exception {
        StandInVci vci = StandInVci.plugIn(true);
        // Several bound MACs are separated by ';'.
        bt.start().whitelist("C4:7F:0E:AD:10:77;C4:7F:0E:AD:10:78");
        PageCall.Call scan = bt.call("02", null);
        // This idles through the whole 12 s scan window.
        PageCall.idle(12000);
        assertEquals(404, scan.json(2000).getInt("code"));
        // After "not found" no scan may still be running, and no GATT may have been opened to the
        // adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInVci.MAC)).getBluetoothGatts().isEmpty());
    }

    /** Bluetooth off: the system's enable dialog is asked for; refusing it is reported as 1002. */
    @Test
    public void bluetoothOffAsksToEnableItAndReportsTheRefusal() throws Exception {
        // Bluetooth is disabled before start, so the "02" call finds it off and asks to enable it.
        BluetoothAdapter.getDefaultAdapter().disable();
        bt.start();
        PageCall.Call scan = bt.call("02", null);
        ShadowActivity activity = shadowOf(bt.page.activity);
        ShadowActivity.IntentForResult asked = asked(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        assertNotNull(asked);

        // A refusal of the enable request arrives as RESULT_CANCELED.
        activity.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // idle(0) runs the pending main-looper work so that the result reaches the call.
        PageCall.idle(0);
        assertEquals(1002, scan.json(2000).getInt("code"));
    }

    /** Location off: the dialog sends the user to the location settings; coming back with it on starts the scan. */
    @Test
    public void locationOffShowsTheDialogAndTheSettingsReturnScans() throws Exception {
        StandInVci.plugIn(true);
        ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // Both providers are turned off so that location counts as off.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bt.start().whitelist(StandInVci.MAC);
        PageCall.Call scan = bt.call("02", null);
        PageCall.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        // OK must start the location settings screen for a result.
        dialog.findViewById(R.id.btn_ok).performClick();
        ShadowActivity activity = shadowOf(bt.page.activity);
        ShadowActivity.IntentForResult settings = asked(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        assertNotNull(settings);
        // GPS is turned back on before returning. The scan then starts although the result is
        // RESULT_CANCELED, so the location state decides, not the result code.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, new Intent());
        PageCall.idle(0);
        assertEquals(0, scan.json(5000).getInt("code"));
    }

    /** The next activity started for a result with this action (the boot page comes first). */
    private static ShadowActivity.IntentForResult asked(ShadowActivity activity, String action) {
        ShadowActivity.IntentForResult started;
        // Earlier requests, such as the boot page, are skipped; this gives null if none has the
        // action.
        do {
            started = activity.getNextStartedActivityForResult();
        } while (started != null && !action.equals(started.intent.getAction()));
        return started;
    }
}
