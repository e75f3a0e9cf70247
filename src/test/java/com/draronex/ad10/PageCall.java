package com.draronex.ad10;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.draronex.msg.MessageUtils;

import local.server.TestServer;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts the app as Android does (the launcher activity from the manifest) and makes
 * the page's calls as cordova.exec does, through Cordova's PluginManager, reading the replies
 * from Cordova's native-to-JS message queue as the page's cordova.js would get them.
 */
public final class PageCall {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final NativeToJsMessageQueue queue;
    private final List<Reply> replies = new ArrayList<>();
    private int nextId;

    public PageCall(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        CordovaWebView appView = activity.appView;
        // Read by reflection from the web view's field; renaming that field breaks every test
        // using PageCall.
        queue = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        queue.setBridgeMode(0); // NoOp bridge: replies stay queued until read here
    }

    /**
     * The last started PageCall, kept so the next start can unregister its activity from EventBus.
     */
    private static PageCall last;

    /** Launches MainActivity and lets its start steps (boot page, page load after 500 ms) run. */
    public static PageCall start() {
        TestServer.get(); // the server setting must be in force before Constants builds its URLs
        // Cleared before the new activity is built, so it starts from the static state a fresh
        // process would have.
        fresh();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // 600 ms of looper time covers the boot page request and the page load due 500 ms after
        // start.
        idle(600);
        return last = new PageCall(controller);
    }

    /** Robolectric keeps static fields from test to test: drop what an earlier test's app left. */
    private static void fresh() {
        // Unregistered so events of this test are not also delivered to an earlier test's
        // activity.
        if (last != null && EventBus.getDefault().isRegistered(last.activity)) {
            EventBus.getDefault().unregister(last.activity);
        }
        // A new MessageUtils, so message instances made in an earlier test are not reused.
        ReflectionHelpers.setStaticField(MessageUtils.class, "utils", ReflectionHelpers.callConstructor(MessageUtils.class));
        MainApplication.subscribeMessageCallBack = null;
        MainApplication.HardwareMessageCallBack = null;
        MainApplication.callbackContext04 = null;
    }

    /** Runs the main looper's tasks due within the next ms milliseconds. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** cordova.exec(ok, fail, "MessagePlugin", service, [arg]). */
    public Call call(String service, JSONObject arg) {
        // Ids are unique per PageCall ("MessagePlugin1", "MessagePlugin2", ...), so replies can be
        // split by callbackId.
        String id = "MessagePlugin" + (++nextId);
        // The argument is wrapped in a JSON array, as cordova.exec passes its args.
        activity.appView.getPluginManager().exec("MessagePlugin", service, id, "[" + arg + "]");
        return new Call(id);
    }

    /** One reply as cordova.callbackFromNative gets it. */
    public static final class Reply {
        public final boolean ok;
        public final boolean keep;
        public final int status;
        public final String callbackId;
        /** JSON text for objects and arrays; plain text for strings. */
        public final String payload;

        Reply(boolean ok, boolean keep, int status, String callbackId, String payload) {
            this.ok = ok;
            this.keep = keep;
            this.status = status;
            this.callbackId = callbackId;
            this.payload = payload;
        }

        /**
         * Fails the test instead of throwing JSONException when the payload is a string or array.
         */
        public JSONObject json() {
            try {
                return new JSONObject(payload);
            } catch (Exception e) {
                throw new AssertionError("not a JSON object: " + payload, e);
            }
        }

        @Override
        public String toString() {
            return (ok ? "OK " : "FAIL ") + status + (keep ? " keep " : " ") + callbackId + " " + payload;
        }
    }

    /** The replies to one call. */
    public final class Call {
        public final String id;
        private int read;

        Call(String id) {
            this.id = id;
        }

        /** The next reply to this call, waiting up to timeoutMs (main looper run meanwhile); null if none. */
        public Reply next(long timeoutMs) {
            // Wall-clock deadline: idle(10) advances only the looper's clock, not System time.
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                poll();
                List<Reply> mine = all();
                // read counts replies already handed out, so each call returns the next one in
                // arrival order.
                if (mine.size() > read) {
                    return mine.get(read++);
                }
                if (System.currentTimeMillis() > end) {
                    return null;
                }
                idle(10);
                try {
                    // A real sleep gives background threads, such as network calls, time to post
                    // their results.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }

        /** The next reply's JSON object; fails the test when none comes in time. */
        public JSONObject json(long timeoutMs) {
            Reply r = next(timeoutMs);
            if (r == null) {
                throw new AssertionError("no reply to " + id + " within " + timeoutMs + " ms");
            }
            return r.json();
        }

        /** Every reply to this call received so far. */
        public List<Reply> all() {
            poll();
            List<Reply> mine = new ArrayList<>();
            synchronized (replies) {
                for (Reply r : replies) {
                    if (r.callbackId.equals(id)) {
                        mine.add(r);
                    }
                }
            }
            return mine;
        }
    }

    /** Reads the queued messages: "&lt;length&gt; &lt;S|F&gt;&lt;keep&gt;&lt;status&gt; &lt;callbackId&gt; &lt;payload&gt;" each. */
    private void poll() {
        String s;
        // popAndEncode returns null once the queue is empty; one string may hold several messages
        // back to back.
        while ((s = queue.popAndEncode(false)) != null) {
            int i = 0;
            while (i < s.length()) {
                int sp = s.indexOf(' ', i);
                // Each message is prefixed by its length and a space, e.g. "11 S01 cb1 s42":
                // length 11, OK, keep 0, status 1, callbackId cb1, payload "42".
                int len = Integer.parseInt(s.substring(i, sp));
                String m = s.substring(sp + 1, sp + 1 + len);
                i = sp + 1 + len;
                if (m.charAt(0) != 'S' && m.charAt(0) != 'F') {
                    continue; // JS to evaluate, not a plugin result
                }
                int a = m.indexOf(' ');
                int b = m.indexOf(' ', a + 1);
                String payload = m.substring(b + 1);
                // A leading 's' marks a string payload; dropping it leaves the plain text.
                if (payload.startsWith("s")) {
                    payload = payload.substring(1);
                }
                // all() reads the list under the same lock.
                synchronized (replies) {
                    replies.add(new Reply(m.charAt(0) == 'S', m.charAt(1) == '1',
                            Integer.parseInt(m.substring(2, a)), m.substring(a + 1, b), payload));
                }
            }
        }
    }
}
