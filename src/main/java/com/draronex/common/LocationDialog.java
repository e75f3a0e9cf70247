/*
 * Builds a non-cancelable AlertDialog around one inflated layout and exposes setters that write
 * the title, content, link and bottom text, the button labels and the button listeners into that
 * same view. The string-resource overloads look text up through the application instance's
 * resources. show() displays the dialog and then restyles its window. close() dismisses it. A tap
 * on the link line opens that line's own text as a URL through an ACTION_VIEW intent.
 */
package com.draronex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;

public class LocationDialog {
    Context context;
    /**
     * Created once in the constructor and reused by show() and close(), so the same dialog can be
     * shown again after it is dismissed.
     */
    AlertDialog Mdialog = null;
    /**
     * The inflated layout that every setter searches by id, so setters work whether they are
     * called before or after show().
     */
    View view = null;

    public LocationDialog(Context context) {
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.layout_location_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back and outside taps do not dismiss the dialog, so it closes only when a button
        // listener or other caller calls close().
        builder.setCancelable(false);
        builder.setView(view);
        Mdialog = builder.create();
        TextView linkText = (TextView) view.findViewById(R.id.lab_content_link);
        linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        linkText.setOnClickListener(v -> {
            // The URL is whatever the link view currently shows, which is the fixed address after
            // setContent and an empty string after setContent2.
            String webaddress = ((TextView)v).getText().toString();
            Intent intent = new Intent();
            try {
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(webaddress);
                intent.setData(content_url);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The buttons do not dismiss the dialog by themselves, so a listener that should close it must
     * call close().
     */
    public void setOkClickListener(View.OnClickListener listener) {
        View btn = view.findViewById(R.id.btn_ok);
        btn.setOnClickListener(listener);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        View btn = view.findViewById(R.id.btn_cancel);
        btn.setOnClickListener(listener);
    }

    public void setTitle(String str) {
        TextView txt = view.findViewById(R.id.lab_title);
        txt.setText(str);
    }

    public void setTitle(int resid) {
        // Resolves through MainApplication rather than the constructor's context, so it uses the
        // application's resources.
        setTitle(MainApplication.getInstance().getResources().getString(resid));
    }

    /**
     * Clears the link and bottom lines but leaves the link's visibility as it was.
     */
    public void setContent2(String str) {
        TextView txt = view.findViewById(R.id.lab_content);
        txt.setText(str);
        txt = view.findViewById(R.id.lab_content_link);
        txt.setText("");
        txt = view.findViewById(R.id.lab_content_bottom);
        txt.setText("");
    }

    public void setContent2(int resid) {
        setContent(MainApplication.getInstance().getResources().getString(resid));
    }

    /**
     * The link line gets a fixed address but is set to GONE, so it takes no space and cannot be
     * tapped.
     */
    public void setContent(String str) {
        TextView txt = view.findViewById(R.id.lab_content);
        txt.setText(str);
        txt = view.findViewById(R.id.lab_content_link);
        txt.setText("https://source.android.com/devices/bluetooth/ble#ble-scanning");
        txt.setVisibility(View.GONE);
        txt = view.findViewById(R.id.lab_content_bottom);
        txt.setText("");
    }

    public void setContent(int resid) {
        setContent(MainApplication.getInstance().getResources().getString(resid));
    }

    /**
     * Same as setContent, except that the bottom line gets str_bottom with a trailing newline
     * appended.
     */
    public void setContext(String str, String str_bottom) {
        TextView txt = view.findViewById(R.id.lab_content);
        txt.setText(str);
        txt = view.findViewById(R.id.lab_content_link);
        txt.setText("https://source.android.com/devices/bluetooth/ble#ble-scanning");
        txt.setVisibility(View.GONE);
        txt = view.findViewById(R.id.lab_content_bottom);
        txt.setText(str_bottom+"\n");
    }

    public void setContent(int resid, int resid_bottom) {
        setContext(MainApplication.getInstance().getResources().getString(resid), MainApplication.getInstance().getResources().getString(resid_bottom));
    }

    public void setOkBtnText(String str) {
        TextView txt = view.findViewById(R.id.btn_ok);
        txt.setText(str);
    }

    public void setOkBtnText(int resid) {
        setOkBtnText(MainApplication.getInstance().getResources().getString(resid));
    }

    public void setCancelBtnText(String str) {
        TextView txt = view.findViewById(R.id.btn_cancel);
        txt.setText(str);
    }

    public void setCancelBtnText(int resid) {
        setCancelBtnText(MainApplication.getInstance().getResources().getString(resid));
    }

    public void close() {
        Mdialog.dismiss();
    }

    /**
     * Each call shows the dialog and then reapplies the window styling below.
     */
    public void show() {
        Mdialog.show();
        Window dialogWindow = Mdialog.getWindow();
        // A transparent window background lets the layout's own background and shape show through.
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // 获取屏幕宽度
        int width = context.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // Uses 80% of the screen width with integer division, for example 1080 px gives 1080 - 216
        // = 864 px.
        layoutParams.width = (int) (width - width / 5); // 宽度设置为屏幕的0.8
        // This alpha applies to the whole window, content included.
        layoutParams.alpha = 0.9f; // 透明度
        layoutParams.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(layoutParams);
    }
}
