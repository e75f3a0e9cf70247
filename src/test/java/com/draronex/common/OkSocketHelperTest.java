/*
 * Checks OkSocketHelper against a one-connection loopback ServerSocket, whose host and port reach
 * the helper through the draronex.socket.host and draronex.socket.port system properties. After
 * Connect, the peer must first receive the single byte 0x0A. It must then receive a text of over
 * 2500 characters byte for byte as sent. After close, the peer must see end of stream and
 * IsConnect must be false.
 */
package com.draronex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.PageCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** The socket link at the address its settings give: heartbeat, texts as written, close. */
@RunWith(RobolectricTestRunner.class)
public class OkSocketHelperTest {

    @Test
    public void linksToTheSetAddressSendsTextAndCloses() throws Exception {
        // Port 0 lets the system pick a free port. The 5 s timeouts make accept and reads fail
        // instead of hanging if the helper never connects or writes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            System.setProperty("draronex.socket.host", server.getInetAddress().getHostAddress());
            System.setProperty("draronex.socket.port", String.valueOf(server.getLocalPort()));
            OkSocketHelper helper = OkSocketHelper.getInstance();
            helper.Connect();
            Socket peer = server.accept();
            peer.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // Waits at most 500 rounds of 10 ms looper time plus a 10 ms sleep for the first byte
            // to arrive.
            for (int i = 0; i < 500 && in.available() == 0; i++) {
                PageCall.idle(10);
                Thread.sleep(10);
            }
            assertTrue(helper.IsConnect());
            assertEquals(0x0A, in.read());

            StringBuilder text = new StringBuilder();
            // Adds the 9-character piece 278 times, giving 2502 characters; being ASCII, that is
            // also the byte count readFully waits for.
            while (text.length() < 2500) {
                text.append("PID 010C ");
            }
            helper.send(text.toString());
            byte[] got = new byte[text.length()];
            in.readFully(got);
            assertEquals(text.toString(), new String(got, StandardCharsets.UTF_8));

            helper.close();
            assertEquals(-1, in.read());
            assertFalse(helper.IsConnect());
        }
    }
}
