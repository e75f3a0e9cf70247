package com.draronex.obd;

import com.draronex.ad10.PageCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchObdTest {
    @Test
    public void start() throws Exception {
        PageCall page = PageCall.start();
        PageCall.Call c = page.call("ObdMessage", new JSONObject().put("func", "CmdToObd").put("data", "rev"));
        System.out.println("REPLY " + c.next(5000));
        PageCall.Call d = page.call("ObdMessage", new JSONObject().put("func", "CmdToObd").put("data", "nonsense"));
        System.out.println("REPLY " + d.next(5000));
    }
}
