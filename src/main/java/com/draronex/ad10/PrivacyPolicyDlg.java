package com.draronex.ad10;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The privacy policy consent: a non-cancelable dialog over layout_privacy_police that is left only
 * through its two buttons; listeners may be set before or after show().
 */
public class PrivacyPolicyDlg {
    private final AlertDialog dialog;
    private final View view;

    public PrivacyPolicyDlg(Activity activity) {
        this(activity, R.layout.layout_privacy_police);
    }

    protected PrivacyPolicyDlg(Activity activity, int layout) {
        // Inflated with no parent because the dialog takes the view through setView.
        view = LayoutInflater.from(activity).inflate(layout, null);
        // Back presses and outside touches do not close it, so only a button listener calling
        // close() ends it.
        dialog = new AlertDialog.Builder(activity).setCancelable(false).setView(view).create();
        dialog.setCanceledOnTouchOutside(false);
    }

    public void setOkClickListener(View.OnClickListener listener) {
        // The listener must call close() itself; a click alone does not dismiss the dialog.
        view.findViewById(R.id.btn_ok).setOnClickListener(listener);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        view.findViewById(R.id.btn_cancel).setOnClickListener(listener);
    }

    public void show() {
        dialog.show();
    }

    public void close() {
        dialog.dismiss();
    }
}
