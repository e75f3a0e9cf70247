package com.draronex.ad10;

import android.app.Activity;

/**
 * Asks once more after the privacy policy was declined (layout_privacypolice_again).
 */
public class PrivacyPolicyAgainDlg extends PrivacyPolicyDlg {

    public PrivacyPolicyAgainDlg(Activity activity) {
        // Behaves the same as the first dialog; the layout must also provide btn_ok and
        // btn_cancel.
        super(activity, R.layout.layout_privacypolice_again);
    }
}
