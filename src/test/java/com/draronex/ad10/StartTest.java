package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchLoadsPageAndPluginReaches() throws Exception {
        PageCall page = PageCall.start();
        WebView web = (WebView) page.activity.appView.getView();
        System.out.println("url=" + shadowOf(web).getLastLoadedUrl());
        PageCall.Call c = page.call("LanguageMessage", new JSONObject("{\"func\":\"01\"}"));
        System.out.println("reply=" + c.next(2000));
    }
}
