/*
 * Drives the app's start under Robolectric. PageCall.start opens MainActivity with its page, and
 * MainActivity starts BootPageActivity for a result. The boot page's privacy consent then decides
 * whether the app goes on to ask for location permission, closes itself or ends the process.
 * Results are handed back to MainActivity by hand through receiveResult. The main looper runs only
 * where PageCall.idle is called, so posted work and timers happen at those points. The later tests
 * send calls to the page's plugin and read its replies and pushes through PageCall.Call.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.draronex.utils.SharedUtils;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The app's start: launcher, boot page with the privacy consent, the page, the plugin. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the app and opens the boot page MainActivity asked for. */
    private static ActivityController<BootPageActivity> bootPage(MainActivity main) {
        // The boot page must be the next activity MainActivity started for a result, with request
        // code 23. It is then built from that same intent, so it gets exactly what MainActivity
        // sent.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BootPageActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(23, started.requestCode);
        return Robolectric.buildActivity(BootPageActivity.class, started.intent).setup();
    }

    /** The dialog the activity showed last (timers of earlier tests' objects may show others). */
    private static Dialog shownBy(Activity owner) {
        // ShadowDialog keeps every dialog shown so far, in showing order, so walking from the end
        // finds the newest dialog owned by the given activity first.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            // A dialog's context may be a wrapper around the activity, such as a theme wrapper, so
            // base contexts are unwrapped until the owner or a non-wrapper is reached. Example: a
            // dialog built on new ContextThemeWrapper(boot, theme) reaches boot after one step.
            while (c instanceof ContextWrapper && c != owner) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (c == owner) {
                return shown.get(i);
            }
        }
        // Null means the activity showed no dialog at all; laterLaunchStartsLocation relies on
        // this.
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void consentThenPageThenLocation() {
        PageCall page = PageCall.start();
        MainActivity main = page.activity;
        assertEquals("https://localhost/index.html",
                shadowOf((WebView) main.appView.getView()).getLastLoadedUrl());

        ActivityController<BootPageActivity> boot = bootPage(main);
        Dialog dialog = shownBy(boot.get());
        assertTrue(dialog.isShowing());
        assertEquals("Privacy policy", text(dialog, R.id.lab_title));
        assertEquals("Agree", text(dialog, R.id.btn_ok));
        assertEquals("Disagree", text(dialog, R.id.btn_cancel));
        dialog.onBackPressed();
        assertTrue("back does not dismiss the consent", dialog.isShowing());

        // Agree must store the consent in SharedUtils and finish the boot page with RESULT_OK.
        // Robolectric does not deliver that result to MainActivity by itself, hence the
        // receiveResult call below.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(SharedUtils.isAgree());
        assertTrue(boot.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(boot.get()).getResultCode());

        // no location permission yet: MainActivity asks for it; Quit ends the activity
        shadowOf(main).receiveResult(new Intent(main, BootPageActivity.class), Activity.RESULT_OK, new Intent());
        // Runs 200 ms of looper time so the work MainActivity posted after the result, including
        // the permission dialog checked next, gets done.
        PageCall.idle(200);
        Dialog ask = shownBy(main);
        assertTrue(ask.isShowing());
        assertEquals(main.getString(R.string.permission_request), text(ask, R.id.lab_title));
        ask.findViewById(R.id.btn_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    /** Consent given on an earlier launch: the boot page closes itself, then location starts. */
    @Test
    public void laterLaunchStartsLocation() throws Exception {
        // Consent is stored and all five location and Bluetooth permissions are granted before
        // start, so neither the consent dialog nor a permission request is expected.
        SharedUtils.setAgree(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        PageCall page = PageCall.start();
        MainActivity main = page.activity;
        ActivityController<BootPageActivity> boot = bootPage(main);
        assertNull(shownBy(boot.get()));
        // The boot page finishes on its own after a delay. This waits at most 300 rounds of a 10
        // ms sleep plus 10 ms of looper time.
        for (int i = 0; i < 300 && !boot.get().isFinishing(); i++) {
            Thread.sleep(10);
            PageCall.idle(10);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(boot.get()).getResultCode());
        // the result reaches MainActivity: the permissions are held, location updates start
        shadowOf(main).receiveResult(new Intent(main, BootPageActivity.class), Activity.RESULT_OK, new Intent());
        // A one-element array lets the lambda store the fix it is handed.
        Location[] seen = new Location[1];
        main.setLocationStart(l -> seen[0] = l);
        // Gives MainActivity 1100 ms of looper time to find the permissions held and register for
        // updates before any fix is simulated.
        PageCall.idle(1100);
        assertTrue(main.isHaveLocalPermiss);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) main.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // The GPS fix at 48.1, 11.5 must reach the listener given to setLocationStart after one
        // more short idle.
        shadowOf(lm).simulateLocation(fix);
        PageCall.idle(10);
        assertNotNull(seen[0]);
        assertEquals(48.1, seen[0].getLatitude(), 1e-9);
    }

    @Test
    public void declineTwiceEndsTheApp() {
        PageCall page = PageCall.start();
        Activity boot = bootPage(page.activity).get();
        Dialog first = shownBy(boot);
        // The first Disagree closes this dialog and shows a second one with the
        // privacy_again_content text. A second Disagree leaves consent unset, finishes
        // MainActivity and kills the process, which ShadowProcess records rather than carries out.
        first.findViewById(R.id.btn_cancel).performClick();
        assertFalse(first.isShowing());

        Dialog again = shownBy(boot);
        assertTrue(again.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privacy_again_content),
                text(again, R.id.lab_content));
        again.findViewById(R.id.btn_cancel).performClick();
        assertFalse(SharedUtils.isAgree());
        assertTrue(page.activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pluginHandsCallsToMessageClasses() throws Exception {
        PageCall page = PageCall.start();
        // a message class with its own execute
        PageCall.Reply r = page.call("LanguageMessage", new JSONObject("{\"func\":\"02\"}")).next(2000);
        assertTrue(r.ok);
        assertEquals(0, r.json().getInt("code"));
        assertEquals("en", r.json().getString("data"));
        // a BaseMapMessage: func names the method; unknown ones answer 406
        JSONObject unknown = page.call("VehicleMessage", new JSONObject("{\"func\":\"noSuchFunc\"}")).json(2000);
        assertEquals(406, unknown.getInt("code"));
        // one instance per class, kept in MessageUtils; Bluetooth's is its singleton
        assertSame(com.draronex.msg.BluetoothMessage.getInstance(), dispatched(page, "BluetoothMessage"));
        // a class that is no message: Cordova's invalid action error
        PageCall.Reply bad = page.call("NoSuchMessage", new JSONObject("{}")).next(2000);
        assertFalse(bad.ok);
    }

    /**
     * Sends a func the class does not have, only so the plugin creates and stores the class's
     * instance. That instance is then read back from MessageUtils by its full name, for example
     * com.draronex.msg.BluetoothMessage.
     */
    private static Object dispatched(PageCall page, String name) throws Exception {
        page.call(name, new JSONObject("{\"func\":\"none\"}"));
        return com.draronex.msg.MessageUtils.getInstance().getMessage("com.draronex.msg." + name);
    }

    @Test
    public void backKeyPushesWhileIntercepted() throws Exception {
        PageCall page = PageCall.start();
        // This call stays open and collects later pushes. next(ms) returns null if none came
        // within that time.
        PageCall.Call channel = page.call("SubscribeMessage", new JSONObject("{\"func\":\"native\"}"));
        // While the intercept is in force, a back press is reported to the page on the subscribe
        // channel with code 10002.
        page.call("HardwareMessage", new JSONObject("{\"func\":\"WCB_InterceptKeyBack\"}"));
        PageCall.idle(10);
        pressBack(page.activity);
        PageCall.Reply push = channel.next(2000);
        assertNotNull(push);
        assertTrue(push.keep);
        assertEquals(10002, push.json().getInt("code"));

        page.call("HardwareMessage", new JSONObject("{\"func\":\"WCB_ReleaseKeyBack\"}"));
        PageCall.idle(10);
        pressBack(page.activity);
        assertNull(channel.next(300));
    }

    /**
     * Sends a full down-and-up pair, as a real key press gives, then idles 10 ms so anything
     * posted from it runs before the caller checks.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        PageCall.idle(10);
    }
}
