/*
 * Checks the firmware update that the page asks for through ObdPage, with BluetoothPage as a rule.
 * An image named 13.bin is placed in the server's firmware folder; the page connects, signs in and
 * binds the downloader, and initFirmwareUpdate is called twice. The first call meets a 404 on the
 * download and reports file version 12; the second downloads the image into ble_obd_new.bin and
 * reports box 12 against file 13. The finally block removes the image and unbinds the downloader.
 */
package com.draronex.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.draronex.ad10.PageCall;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.msg.BluetoothPage;
import com.draronex.obd.ObdPage;
import com.google.gson.JsonObject;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import local.server.AppServer;
import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The firmware check the page asks for: the server's version against the adapter's, the newer image downloaded. */
@RunWith(RobolectricTestRunner.class)
public class PulginUpdateTest {

    @Rule
    public final BluetoothPage bt = new BluetoothPage();

    @Test
    public void newerFirmwareOnTheServerIsDownloaded() throws Exception {
        AppServer server = TestServer.get();
        File newer = new File(TestServer.folder(), "firmware/13.bin");
        Files.write(newer.toPath(), "firmware 13".getBytes(StandardCharsets.UTF_8));
        try {
            ObdPage.connect(bt, true);
            TestServer.signIn(bt.page, "15550008888");
            TestServer.bindDownloader();
            Application app = RuntimeEnvironment.getApplication();
            File image = new File(app.getFilesDir(), "ble_obd_new.bin");
            // a download that fails offers no upgrade
            server.fault("/files/firmware/13.bin", 404, "", 0);
            assertEquals("12", ObdPage.cmd(bt.page, "initFirmwareUpdate", null).getJSONObject("data").getString("binFileVersion"));
            JSONObject info = ObdPage.cmd(bt.page, "initFirmwareUpdate", null).getJSONObject("data");
            assertEquals("12", info.getString("boxVersion"));
            assertEquals("13", info.getString("binFileVersion"));
            assertEquals("firmware 13", new String(Files.readAllBytes(image.toPath()), StandardCharsets.UTF_8));
            // the adapter's version went to the server (event 1003)
            String reported = null;
            // Polls up to 300 times, each time running the page's queued work for 10 ms and then
            // sleeping 10 ms, until a device record appears that has a version and the adapter's
            // serial number.
            for (int i = 0; i < 300 && reported == null; i++) {
                PageCall.idle(10);
                Thread.sleep(10);
                for (JsonObject d : server.records("devices")) {
                    // A later matching record overwrites an earlier one, and a record that does
                    // not match keeps the value found so far.
                    reported = d.has("version") && d.get("deviceId").getAsString().equals(
                            SharedPreferencesHelper.getInstance().get("SERIALNO", "")) ? d.get("version").getAsString() : reported;
                }
            }
            assertEquals("V12", reported);
        } finally {
            newer.delete();
            FileDownloader.getImpl().unBindService();
        }
    }
}
