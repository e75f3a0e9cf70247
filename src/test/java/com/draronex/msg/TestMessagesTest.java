/*
 * Covers the two test channels through PageCall. The first 2 s wait on TestMessage gets nothing.
 * The second wait, about 4 s in, receives the first push: a kept reply with payload "0".
 * Test2Message replies ok and raises the toast that ShadowToast reports.
 */
package com.draronex.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draronex.ad10.PageCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The two test channels: pushes every 3 s on a kept callback; a toast and a bare success. */
@RunWith(RobolectricTestRunner.class)
public class TestMessagesTest {

    @Test
    public void pushesAndToast() throws Exception {
        PageCall page = PageCall.start();
        PageCall.Call pushes = page.call("TestMessage", new JSONObject());
        // No push arrives in the first 2 s, so a single wait longer than the push interval is
        // needed before any reply comes.
        assertNull(pushes.next(2000));
        PageCall.Reply first = pushes.next(2000);
        assertNotNull(first);
        assertTrue(first.keep);
        assertEquals("0", first.payload);

        PageCall.Reply done = page.call("Test2Message", new JSONObject()).next(2000);
        assertTrue(done.ok);
        assertEquals("测试", ShadowToast.getTextOfLatestToast());
    }
}
