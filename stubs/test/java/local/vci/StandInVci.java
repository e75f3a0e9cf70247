/*
 * Stand-in for the AD10 "VCI", the app's OBD adapter (a Bluetooth LE device; tests only). Under
 * Robolectric, whose Bluetooth shadows are the phone's Bluetooth here, a plugged-in adapter:
 *  - advertises as the new-type VCI: flags, its name "AD10" and manufacturer data 09 0A, at
 *    address MAC (a scan started after plugIn sees it when advertising);
 *  - accepts a GATT connection with service 6E400001-…, write characteristic 6E400004-…, notify
 *    characteristic 6E400003-… and its CCC descriptor; the link comes up 50 ms after connectGatt,
 *    and the phone broadcasts ACL connected/disconnected as Android does;
 *  - takes every written packet and answers it with the same bytes as a notification once the
 *    client has enabled notifications (an echo: what the phone sends comes back to its receive side).
 * GATT callbacks reach the app on one "binder" thread of the stand-in, as on a phone. unplug() is
 * power lost: the link drops with status 8 (supervision timeout) and nothing answers any more.
 */
package local.vci;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class StandInVci {

    public static final String MAC = "C4:7F:0E:AD:10:01";
    public static final String NAME = "AD10";
    private static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID WRITE = UUID.fromString("6E400004-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NOTIFY = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /** flags; complete local name "AD10"; manufacturer data 09 0A 01 00 (new-type VCI). */
    private static final byte[] ADVERTISEMENT = {
            2, 0x01, 0x06, 5, 0x09, 'A', 'D', '1', '0', 5, (byte) 0xFF, 0x09, 0x0A, 0x01, 0x00};

    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattDescriptor ccc = new BluetoothGattDescriptor(CCC,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private final ScheduledExecutorService binder = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "binder");
        t.setDaemon(true);
        return t;
    });
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean powered = true;
    private volatile BluetoothGatt link;
    private volatile BluetoothGattCallback client;

    private StandInVci(boolean advertising) {
        notify.addDescriptor(ccc);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        if (advertising) {
            // The signal strength stays at -52 in every scan, whereas a real adapter's RSSI
            // changes with distance.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                    ScanRecord.parseFromBytes(ADVERTISEMENT), -52, SystemClock.elapsedRealtimeNanos()));
        }
    }

    /** Powers the adapter on in range of the phone; advertising false: it connects but is not seen in a scan. */
    public static StandInVci plugIn(boolean advertising) {
        return new StandInVci(advertising);
    }

    /** The packets the phone has written, in order. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Power lost: the link drops as on a supervision timeout; no further connection is accepted. */
    public void unplug() {
        powered = false;
        binder.execute(() -> {
            if (link != null) {
                client.onConnectionStateChange(link, 8, BluetoothProfile.STATE_DISCONNECTED);
                acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                link = null;
            }
        });
    }

    /** connectGatt: the link comes up shortly after, with the service ready to be discovered. */
    private void accept(BluetoothGatt gatt) {
        // An unplugged adapter leaves connectGatt with no callback at all; on Android a direct
        // connection attempt that finds no device ends with a disconnected state change.
        if (!powered) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Radio(app));
        binder.schedule(() -> {
            link = gatt;
            client = app;
            shadow.notifyConnection(MAC);
            acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        }, 50, TimeUnit.MILLISECONDS);
    }

    private void acl(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** Between Robolectric's BluetoothGatt and the app: what the phone does reaches the adapter here. */
    private final class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                link = null;
                acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            }
            binder.execute(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            binder.execute(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            binder.execute(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] packet = characteristic.getValue().clone();
            received.add(packet);
            binder.execute(() -> {
                app.onCharacteristicWrite(gatt, characteristic, status);
                if (gatt == link && Arrays.equals(ccc.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    notify.setValue(packet);
                    app.onCharacteristicChanged(gatt, notify, packet);
                }
            });
        }
    }
}
