/*
 * Shows a boot screen that either closes itself after a two-second delay when privacy consent is
 * already stored, or asks for consent through a privacy dialog and then a second confirmation
 * dialog. Agreeing in either dialog stores consent, calls UMManager init and finishes with
 * RESULT_OK. Declining the second dialog calls MainApplication exit instead. The activity
 * registers with MainApplication on create and removes itself on destroy.
 */
package com.draronex.ad10;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.barlibrary.ImmersionBar;
import com.jaeger.library.StatusBarUtil;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.UMManager;

import java.util.Timer;
import java.util.TimerTask;

public class BootPageActivity extends AppCompatActivity {

    private ImmersionBar bar;

    /**
     * Runs on the Timer's background thread, not the UI thread, and closes the activity from
     * there.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            BootPageActivity.this.closeActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        if (SharedUtils.isAgree()) {
            Timer timer = new Timer();
            // One-shot schedule that fires task once, 2000 ms from now.
            timer.schedule(task, 2000);
        } else {
            PrivacyPolicyDlg dlg = new PrivacyPolicyDlg(this);
            dlg.show();
            dlg.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.close();
                    // Consent is stored before UMManager init, so the next launch takes the timer
                    // path and skips the dialogs.
                    SharedUtils.setAgree(true);
                    UMManager.getInstance().init(getApplicationContext());
                    closeActivity();
                }
            });
            // Declining the first dialog only opens a second dialog; nothing exits until that one
            // is declined too.
            dlg.setCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.close();
                    PrivacyPolicyAgainDlg policyAgainDlg = new PrivacyPolicyAgainDlg(BootPageActivity.this);
                    policyAgainDlg.show();
                    policyAgainDlg.setOkClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedUtils.setAgree(true);
                            UMManager.getInstance().init(getApplicationContext());
                            policyAgainDlg.close();
                            closeActivity();
                        }
                    });
                    policyAgainDlg.setCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            policyAgainDlg.close();
                            MainApplication.getInstance().exit();
                        }
                    });
                }
            });
        }
        // Reached on both paths, right after the timer is scheduled or the dialog is shown.
        hideBottomUIMenu();
        StatusBarUtil.setColor(this, 0, 0);
        StatusBarUtil.setDarkMode(this);
    }

    /**
     * Sets RESULT_OK with an empty Intent, so a caller that started this activity for a result
     * sees success, then finishes.
     */
    private void closeActivity() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded so destroy is only called when bar has been set.
        if (bar != null) {
            bar.destroy();
        }
        MainApplication.getInstance().removeActivity(this);
    }

    /**
     * Hides the navigation bar, and IMMERSIVE_STICKY lets a swipe show it briefly before it hides
     * again. Both branches end by setting the same three flags.
     */
    protected void hideBottomUIMenu() {
        if (Build.VERSION.SDK_INT < 19) {
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.GONE);
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }
}
