/*
 * Checks the diagnosis engine's static BluetoothComm calls over a link the page opened with "03".
 * A 9-byte frame is sent and read back with getBytes until all of it has arrived. A final call
 * with no timeout must then find nothing.
 */
package com.ralmezo.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draronex.msg.BluetoothPage;

import java.util.Arrays;

import local.vci.StandInVci;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The diagnosis engine's comm upcalls over the adapter link the page opened. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCommTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    @Test
    public void engineSendsAndReadsTheAdapter() throws Exception {
        StandInVci.plugIn(false);
        bt.start();
        assertEquals(0, bt.call("03", StandInVci.MAC).json(5000).getInt("code"));
        assertTrue(BluetoothComm.connect(StandInVci.MAC));

        byte[] frame = {0x55, (byte) 0xAA, 0x00, 0x05, 0x21, 0x01, 0x02, 0x03, 0x27};
        assertTrue(BluetoothComm.sendData(frame));
        byte[] buf = new byte[64];
        int read = 0;
        while (read < frame.length) {
            // getBytes may return fewer bytes than were sent, so bytes are collected at offset
            // read, for example 5 then 4. Each call must yield at least one byte within 1 s.
            int n = BluetoothComm.getBytes(buf, read, 1000);
            assertTrue(n > 0);
            read += n;
        }
        assertEquals(frame.length, read);
        assertArrayEquals(frame, Arrays.copyOf(buf, frame.length));
        // With the buffer empty and a timeout of 0, getBytes returns 0.
        assertEquals(0, BluetoothComm.getBytes(buf, 0, 0));
    }
}
