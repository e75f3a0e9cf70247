/*
 * Robolectric tests for the scan screen that the page's WCB_ScanQRCode call starts. The first test
 * grants the camera and shows a code to StandInCamera. It checks that the text comes back on the
 * pending call as a kept reply with code 0, and that the screen closes. The second test leaves the
 * permission ungranted and denies the request. It checks that the screen closes and that
 * AppSettingsDialogHolderActivity is started.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import local.camera.StandInCamera;
import local.server.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    @Test
    public void scannedTextReachesPage() throws Exception {
        TestServer.get();
        // Granting before launch lets the screen use the camera without asking; without it the
        // screen requests permissions, as the second test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PageCall page = PageCall.start();
        PageCall.Call scan = page.call("HardwareMessage", new JSONObject("{func:'WCB_ScanQRCode'}"));
        // Runs 10 ms of main-looper tasks so the page call is handled before the started capture
        // intent is looked up.
        PageCall.idle(10);

        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, Screens.started(CaptureActivity.class))
                .setup().get();
        assertTrue(StandInCamera.show(screen.findViewById(R.id.dbv_custom), "AD10-SN-0042"));
        // Waits up to 2000 ms, running the main looper meanwhile, for the first reply to the scan
        // call.
        PageCall.Reply reply = scan.next(2000);

        // keep means the page-side callback stays open, so the same call can get further replies.
        assertTrue(reply.keep);
        assertEquals(0, reply.json().getInt("code"));
        assertEquals("AD10-SN-0042", reply.json().getString("data"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deniedCameraOffersSettings() throws Exception {
        TestServer.get();
        PageCall page = PageCall.start();
        page.call("HardwareMessage", new JSONObject("{func:'WCB_ScanQRCode'}"));
        PageCall.idle(10);
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, Screens.started(CaptureActivity.class))
                .setup().get();

        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Both permissions are asked for at once and in this order, so the result below needs one
        // entry for each.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);
        int denied = PackageManager.PERMISSION_DENIED;
        // Robolectric shows no permission dialog, so the result is delivered by hand with both
        // entries denied.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied});

        assertTrue(screen.isFinishing());
        // Passes if a start of AppSettingsDialogHolderActivity was recorded; easypermissions uses
        // that screen to offer the app's settings.
        assertNotNull(Screens.started(AppSettingsDialogHolderActivity.class));
    }
}
