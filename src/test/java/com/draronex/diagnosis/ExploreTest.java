package com.draronex.diagnosis;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.PageCall;
import com.draronex.model.User;
import com.peldatix.obdbluetooth.BleConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void explore() throws Exception {
        TestServer.get();
        File zip = new File(TestServer.folder(), "packages/AD_OBD/V1.03.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("libscan_x64.so"));
            z.write("simulated".getBytes());
        }
        PageCall page = PageCall.start();
        User u = new User(); u.token = "t"; MainApplication.getInstance().user = u;
        BleConnector.getInstance().setBleConnected(true);
        PageCall.Call c = page.call("DiagnosisMessage", new JSONObject("{func:runDiaZero,runType:2}"));
        for (int i = 0; i < 8; i++) {
            PageCall.Reply r = c.next(8000);
            System.out.println("REPLY " + r);
            if (r == null) break;
        }
    }
}
