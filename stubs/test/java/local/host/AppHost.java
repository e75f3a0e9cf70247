package local.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.draronex.ad10.BootPageActivity;
import com.draronex.ad10.MainActivity;
import com.draronex.ad10.PageCall;
import com.draronex.ad10.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for the phone that hosts the app: Robolectric does the host's part (it is no test).
 * Launches the launcher activity named in the manifest as Android does and prints what each
 * screen shows and what a JavaScript call through the plugin returns.
 * Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        PageCall.idle(600); // the page loads 500 ms after start
        PageCall page = new PageCall(main);

        Intent boot = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(BootPageActivity.class, boot).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("boot page dialog: " + text(dialog, R.id.lab_title) + " ["
                + text(dialog, R.id.btn_cancel) + "] [" + text(dialog, R.id.btn_ok) + "]");
        dialog.findViewById(R.id.btn_ok).performClick();
        // The result is handed back by hand as RESULT_OK with an empty Intent; Android would
        // deliver whatever the boot page set when it finished.
        shadowOf(page.activity).receiveResult(boot, Activity.RESULT_OK, new Intent());

        System.out.println("page loaded: " + shadowOf((WebView) page.activity.appView.getView()).getLastLoadedUrl());
        JSONObject arg = new JSONObject("{\"func\":\"02\"}");
        System.out.println("cordova.exec(\"MessagePlugin\", \"LanguageMessage\", [" + arg + "]) -> "
                + page.call("LanguageMessage", arg).next(2000));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
