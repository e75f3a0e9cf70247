/*
 * Checks the log upload that starts with the page. A signed-in user is stored in ACache, and a
 * rolled log is written under Logging/LogSpecial with a JSON header line and one data line.
 * Starting the page starts the upload. The server's "uploads" records are polled for that file
 * name. The record's path, user name, email, VIN and protocol are checked, and so are the stored
 * bytes. The local file must be deleted afterwards.
 */
package com.peldatix.obdbluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.draronex.ad10.PageCall;
import com.draronex.common.ACache;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import local.server.AppServer;
import local.server.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LogSpecial's upload service, started by MainActivity: rolled logs go to the server and are deleted. */
@RunWith(RobolectricTestRunner.class)
public class LogSpecialTest {

    @Test
    public void rolledLogsUploadWithTheSignedInUserAtStart() throws Exception {
        AppServer server = TestServer.get();
        Application app = RuntimeEnvironment.getApplication();
        // The user is stored before the page starts, so the upload can carry this user's name and
        // email.
        ACache.get(app).put("user", "{\"userid\":\"77\",\"name\":\"Eve\",\"email\":\"eve@example.org\",\"region\":\"EN\",\"token\":\"t\"}");
        File log = new File(app.getFilesDir(), "Logging/LogSpecial/debug20240101120000.log");
        log.getParentFile().mkdirs();
        // The VIN and protocol in this header line are expected back as the upload's vin and
        // carprotocol fields.
        String body = "{\"vin\":\"WBA3A5C50CF256985\",\"protocol\":\"ISO 15765-4\",\"btState\":\"connected\"}\r\n0100 41 00 BE 3E B8 11\r\n";
        Files.write(log.toPath(), body.getBytes(StandardCharsets.UTF_8));

        PageCall.start();
        JsonObject up = null;
        // Up to 300 rounds of 10 ms sleep, matching uploads by the end of their file name.
        for (int i = 0; i < 300 && up == null; i++) {
            Thread.sleep(10);
            for (JsonObject o : server.records("uploads")) {
                up = o.has("file") && o.get("file").getAsString().endsWith(log.getName()) ? o : up;
            }
        }
        assertNotNull(up);
        assertEquals("/feedback/upload", up.get("path").getAsString());
        assertEquals("Eve", up.get("username").getAsString());
        assertEquals("eve@example.org", up.get("email").getAsString());
        assertEquals("WBA3A5C50CF256985", up.get("vin").getAsString());
        assertEquals("ISO 15765-4", up.get("carprotocol").getAsString());
        // The server's copy under uploads/ must equal the written text byte for byte, including
        // the \r\n line ends.
        assertEquals(body, new String(Files.readAllBytes(new File(TestServer.folder(), "uploads/" + up.get("file").getAsString()).toPath()),
                StandardCharsets.UTF_8));
        // Deletion may follow the recorded upload, so the file is polled for up to 100 more
        // rounds.
        for (int i = 0; i < 100 && log.exists(); i++) {
            PageCall.idle(10);
            Thread.sleep(10);
        }
        assertFalse(log.exists());
    }
}
