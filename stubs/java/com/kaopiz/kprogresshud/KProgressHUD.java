// Stand-in for KProgressHUD (com.kaopiz.kprogresshud, not served by any registry): a modal dialog
// with a spinning progress indicator and a text label, on a dark rounded box over a dimmed screen.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context context;
    private Dialog dialog;
    private TextView labelView;
    private String label;
    private boolean cancellable = true;
    private float dimAmount;
    private int widthDp;
    private int heightDp;

    private KProgressHUD(Context context) {
        this.context = context;
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** The only style is the indeterminate spinner. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
        if (dialog != null) {
            dialog.setCancelable(cancellable);
        }
        return this;
    }

    /** Kept for the caller: the platform's indeterminate spinner turns at its own speed. */
    public KProgressHUD setAnimationSpeed(int scale) {
        return this;
    }

    /** How much the screen behind dims, 0 (not at all) to 1 (black). */
    public KProgressHUD setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    /** Least size of the box, in dp. */
    public KProgressHUD setSize(int width, int height) {
        this.widthDp = width;
        this.heightDp = height;
        return this;
    }

    public KProgressHUD setLabel(String label) {
        this.label = label;
        if (labelView != null) {
            labelView.setText(label);
            labelView.setVisibility(label == null ? View.GONE : View.VISIBLE);
        }
        return this;
    }

    public KProgressHUD show() {
        if (dialog == null) {
            dialog = build();
        }
        setLabel(label);
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    private boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
    }

    private Dialog build() {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(16 * density);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        // The box may grow past this size to fit its content, unlike KProgressHUD, whose setSize
        // gives the HUD a fixed width and height.
        box.setMinimumWidth(Math.round(widthDp * density));
        box.setMinimumHeight(Math.round(heightDp * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * density);
        box.setBackground(background);

        box.addView(new ProgressBar(context));
        labelView = new TextView(context);
        labelView.setTextColor(Color.WHITE);
        labelView.setGravity(Gravity.CENTER);
        labelView.setPadding(0, pad / 2, 0, 0);
        box.addView(labelView);

        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(box);
        d.setCancelable(cancellable);
        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dimAmount);
        }
        return d;
    }
}
