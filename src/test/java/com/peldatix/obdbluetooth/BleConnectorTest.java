package com.peldatix.obdbluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.draronex.ad10.PageCall;
import com.draronex.common.ACache;
import com.draronex.msg.BluetoothPage;

import java.util.List;

import local.vci.StandInVci;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BleConnector's link to the adapter, opened by the page's "03". */
@RunWith(RobolectricTestRunner.class)
public class BleConnectorTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    /** A frame goes out in 20-byte packets, one at a time; the adapter's notifications land in the receive buffer. */
    @Test
    public void framesGoOutIn20BytePacketsAndNotificationsAreRead() throws Exception {
        StandInVci vci = StandInVci.plugIn(false);
        bt.start();
        // A code of 0 is the page's success answer to "03".
        assertEquals(0, bt.call("03", StandInVci.MAC).json(5000).getInt("code"));

        // The frame bytes run from 0xA5 up to 0xA5 + 44 = 0xD1, so every byte is distinct and none
        // wraps past 0xFF.
        byte[] frame = new byte[45];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (0xA5 + i);
        }
        BleConnector.getInstance().send(frame);
        byte[] back = new byte[frame.length];
        for (int i = 0; i < back.length; i++) {
            // Each read waits up to 1 s for one byte, and the notifications must return the frame
            // in order.
            back[i] = (byte) BleConnector.getInstance().read(1000);
        }
        assertArrayEquals(frame, back);
        // Once the buffer is empty, read gives 0xffff after its 100 ms wait instead of a byte.
        assertEquals(0xffff, BleConnector.getInstance().read(100));

        List<byte[]> packets = vci.received();
        // 45 bytes split into 20-byte packets make 20 + 20 + 5, which is three writes.
        assertEquals(3, packets.size());
        assertEquals(20, packets.get(0).length);
        assertEquals(20, packets.get(1).length);
        assertEquals(5, packets.get(2).length);
    }

    /** No adapter answers: after 18 s the page hears of the timeout and the last MAC is forgotten. */
    @Test
    public void connectTimeoutIsReported() throws Exception {
        bt.start();
        // The MAC is stored first so that forgetting it on timeout can be checked.
        ACache.get(RuntimeEnvironment.getApplication()).put("key_last_mac", StandInVci.MAC);
        bt.call("03", StandInVci.MAC);
        // At 17.9 s no status may have been pushed yet, and the next 0.1 s reaches 18 s.
        PageCall.idle(17900);
        assertEquals(0, bt.status.all().size());
        PageCall.idle(100);

        JSONObject status = bt.push();
        assertEquals(1, status.getInt("code"));
        assertEquals("02", status.getJSONObject("data").getString("type"));
        assertNull(ACache.get(RuntimeEnvironment.getApplication()).getAsString("key_last_mac"));
    }
}
