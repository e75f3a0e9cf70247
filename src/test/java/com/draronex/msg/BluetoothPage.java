package com.draronex.msg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;
import com.peldatix.obdbluetooth.BleConnector;
import com.ralmezo.ad10.BluetoothHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.plugins.RxJavaPlugins;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test rule: a fresh app process for the Bluetooth jobs (Robolectric keeps statics from test to
 * test: the singletons are dropped), the phone's Bluetooth and location on, the app's
 * permissions granted, RxJava's timers on the main looper (PageCall.idle advances them). start()
 * launches the page, which opens its "04" status channel.
 */
public final class BluetoothPage extends ExternalResource {

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};

    public PageCall page;
    /** The "04" channel: every status push. */
    public PageCall.Call status;

    @Override
    protected void before() {
        BluetoothHelper helper = ReflectionHelpers.getStaticField(BluetoothHelper.class, "mBluetoothHelper");
        if (helper != null) {
            EventBus.getDefault().unregister(helper);
        }
        ReflectionHelpers.setStaticField(BluetoothHelper.class, "mBluetoothHelper", null);
        ReflectionHelpers.setStaticField(BleConnector.class, "mBleConnector", null);
        BleConnector.getInstance();
        ReflectionHelpers.setStaticField(BluetoothMessage.class, "bluetoothMessage", null);
        ReflectionHelpers.setStaticField(MessageUtils.class, "utils", ReflectionHelpers.callConstructor(MessageUtils.class));
        MainApplication.callbackContext04 = null;
        RxJavaPlugins.setComputationSchedulerHandler(s -> AndroidSchedulers.mainThread());
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    @Override
    protected void after() {
        RxJavaPlugins.setComputationSchedulerHandler(null);
        if (page != null) {
            // the adapter's threads go on posting to the main looper: a stopped window lays nothing
            // out, so no frame of this page runs while the next test sets its app up
            page.controller.pause().stop();
        }
    }

    public BluetoothPage start() throws Exception {
        page = PageCall.start();
        status = call("04", null);
        return this;
    }

    /** BluetoothMessage {func, data}. */
    public PageCall.Call call(String func, Object data) throws Exception {
        return page.call("BluetoothMessage", new JSONObject().put("func", func).put("data", data));
    }

    /** The page binds the adapter(s): VehicleMessage.WCB_connectMac writes the whitelist. */
    public void whitelist(String macs) throws Exception {
        page.call("VehicleMessage", new JSONObject().put("func", "WCB_connectMac")
                .put("data", new JSONObject().put("mac", macs)));
    }

    /** The next "04" status push. */
    public JSONObject push() {
        return status.json(5000);
    }

    /**
     * Waits for the adapter link (the stand-in answers on its own thread), then for the status push
     * that follows it (1 s later, once the adapter's firmware has been looked up: at most 3 s).
     */
    public JSONObject linked() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!BleConnector.getInstance().isConnected() && System.currentTimeMillis() < end) {
            PageCall.idle(10);
            Thread.sleep(10);
        }
        PageCall.idle(4000);
        return push();
    }

    /** The phone's Bluetooth switched off or on: the state broadcast Android sends. */
    public static void adapterTurned(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        PageCall.idle(0);
    }
}
