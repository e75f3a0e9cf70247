/*
 * Checks the server for a newer app build, then downloads and installs its APK while a progress
 * HUD is shown. start reads the installed versionCode and requests Constants.appUpgradeUrl. If the
 * returned id is higher and a download URL is present, it either shows a confirm dialog or goes
 * straight to downloadFile. downloadFile reuses a cached APK whose MD5 matches, otherwise
 * downloads it through HttpUtils. install hands the file to Utils.installApk, first sending the
 * user to the unknown-sources settings on Android 8 and later when install permission is missing.
 */
package com.draronex.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainActivity;
import com.draronex.ad10.R;
import com.draronex.model.AppModel;
import com.draronex.utils.FileUtil;
import com.draronex.utils.LogUtil;

import java.io.File;

import org.json.JSONObject;

public class UpgradeHelper {
    private static String mBasePath;
    public File file = null;
    Context context = null;
    AlertDialog Mdialog = null;
    private String TAG = "--dow--";
    /**
     * One HUD is built in the constructor and reused: its label changes between checking, download
     * progress and reuse, and it is dismissed on each outcome.
     */
    private KProgressHUD hud;

    public UpgradeHelper(Context context) {
        this.context = context;

        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false)
                .setAnimationSpeed(2).setDimAmount(0.5f);
        hud.setSize(100, 100);
    }

    /**
     * 检测更新
     */
    public void start(boolean isshowDialog) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // packageInfo stays null only if the app's own package lookup failed, and this line would
        // then throw.
        final int versionCode = packageInfo.versionCode;

        hud.setLabel("check...").show();
        OkGoHelper httpOkGoHelper = new OkGoHelper();
        httpOkGoHelper.get(Constants.appUpgradeUrl, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                hud.dismiss();
                try {
                    String json = response.body();
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject jsonObject = new JSONObject(json);
                        // Only code 0 goes on. getString returns the data member as text, and Gson
                        // maps that text onto AppModel.
                        if (jsonObject.getInt("code") == 0) {
                            String items = jsonObject.getString("data");
                            final AppModel model = new Gson().fromJson(items, AppModel.class);
                            // The server id is compared as an integer with the installed
                            // versionCode: id 12 against installed 11 offers the update, while
                            // equal or lower does nothing.
                            if (model.getId() > versionCode) {
                                String url = model.getDownload();
                                if (!TextUtils.isEmpty(url)) {
                                    // With isshowDialog false the download starts at once, with no
                                    // prompt.
                                    if (isshowDialog) {
                                        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog, null);
                                        TextView textView = view.findViewById(R.id.text_title);
                                        String title = context.getResources().getString(R.string.text_update_title);
                                        LogUtil.d("--lg--", "获取对话框的标题：" + title);
                                        textView.setText(title);
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setView(view);
                                        view.findViewById(R.id.btn_close).setOnClickListener(view1 -> {
                                            Mdialog.dismiss();
                                        });

                                        view.findViewById(R.id.btn_update).setOnClickListener(view1 -> {
                                            Mdialog.dismiss();
                                            downloadFile(url, model.md5);
                                        });

                                        Mdialog = builder.create();
                                        Window window = Mdialog.getWindow();
                                        // A transparent window background lets the custom layout
                                        // define the dialog's shape; the alpha of 0.9 makes the
                                        // whole window slightly see-through.
                                        window.setBackgroundDrawableResource(android.R.color.transparent);
                                        WindowManager.LayoutParams layoutParams = window.getAttributes();
                                        layoutParams.alpha = 0.9f;
                                        window.setAttributes(layoutParams);
                                        Mdialog.show();
                                    } else {
                                        downloadFile(url, model.md5);
                                    }
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse failures are only logged; the HUD is already dismissed, so the user
                    // sees nothing.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                hud.dismiss();
            }
        });

    }

    /**
     * Same as start(true): the user is asked before downloading.
     */
    public void start() {
        start(true);
    }

    private void downloadFile(String url, String md5) {
        String path = context.getExternalCacheDir().getAbsolutePath();
        String localApkName = path + File.separatorChar + HttpUtils.fileAPKName;
        File apkFile = new File(localApkName);
        // The APK always goes to the same path, so an earlier download is reused only when its MD5
        // equals the server's value. A null md5 never matches, so the file is downloaded again.
        if (apkFile.exists() && apkFile.isFile()) {
            String downloadAPKMd5 = FileUtil.getInstance().getFileMD5(apkFile);
            if (downloadAPKMd5.equals(md5)) {
                hud.dismiss();
                install(apkFile);
                return;
            }
        }
        // The HUD label starts with the download text, and onProgress then replaces it with
        // whatever progress text HttpUtils sends.
        hud.setLabel(context.getString(R.string.text_update_show)).show();
        HttpUtils.downloadFile(url, path, new IDownloadResult() {
            @Override
            public void onSucceed(File apkFile) {
                hud.dismiss();
                file = apkFile;
                install(file);
            }

            @Override
            public void onError(Exception error) {
                hud.dismiss();
            }

            @Override
            public void onProgress(String pro) {
                hud.setLabel(pro);
            }
        }, md5);

    }

    private void install(File apkFile) {
        file = apkFile;
        // canRequestPackageInstalls exists only from API 26, so older versions install directly.
        // The cast requires context to be an Activity, or it throws ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
            // MainActivity installs helper.file once the permission comes back (REQUEST_INSTALL_PACKAGES)
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
            ((Activity) context).startActivityForResult(intent, MainActivity.REQUEST_INSTALL_PACKAGES);
            return;
        }
        Utils.installApk(context, apkFile);
    }
}
