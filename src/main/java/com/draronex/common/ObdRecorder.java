/*
 * Appends one OBD text record to a file on external storage, uploads that file with user and
 * device details, and deletes it depending on the server's answer. Callers use startRecord, which
 * checks connectivity, keeps the content and starts the thread. run then writes the file, keeps a
 * handle to it in fileLog and calls upload, whose callbacks use delFile. Because the class extends
 * Thread, each instance can record only once.
 */
package com.draronex.common;

import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.model.UpdateModel;
import com.draronex.model.User;
import com.draronex.utils.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public  class ObdRecorder extends Thread{
    public static final String defaultPath =Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String dir =defaultPath+File.separator+"obdad10";
    private String obdContent;
    private File fileLog;
    private String fileName="obdad10.txt";
    private InputStream inputStream;

    /**
     * Does nothing when no network is available, so the content is dropped rather than written. A
     * second call on the same instance makes Thread.start throw IllegalThreadStateException.
     */
    public void startRecord(String content){
        boolean isNetAvaliable = Utils.isNetWorkAvailable(MainApplication.getInstance());
        if(!isNetAvaliable){
            return;
        }
        obdContent = content;
        start();
    }

    public void upload( File file){
        // The cached user JSON is parsed on each call; with no cached entry no upload happens and
        // the file stays on disk, so later records are appended to it.
        User users = new Gson().fromJson(ACache.get(MainApplication.getInstance()).getAsString("user"), User.class);
        if(users==null){
            return;
        }
        OkGoHelper okGoHelper = new OkGoHelper();
        HttpParams httpParams = new HttpParams();
        httpParams.put("appver", VersionUtil.getVersionCode(MainApplication.getInstance()));
        httpParams.put("boxver", MainApplication.getInstance().boxInfo.strVersion);
        httpParams.put("content","客户端异常崩溃");
        httpParams.put("email",users!=null?users.email:"");
        httpParams.put("osver","Android "+SystemUtil.getSystemVersion());
        httpParams.put("phonebrand", SystemUtil.getDeviceBrand());
        httpParams.put("phonemodel", SystemUtil.getSystemModel());
        httpParams.put("region",users!=null?users.region:"");
        httpParams.put("username",users!=null?users.name:"");
        httpParams.put("file",file);
        // The file goes out together with the text fields in one multipart form post to the log
        // upload address.
        okGoHelper.post(Constants.logcat_upload, httpParams, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtil.i("Communication","92: onSuccess = "+response.body());
                String body = response.body();
                UpdateModel updateModel = new Gson().fromJson(body, UpdateModel.class);
                // The file is deleted only when the server's flag reports success; otherwise it
                // stays and the next record is appended to it.
                if(updateModel.isFlag()){
                    delFile();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A transport error also deletes the file, so its content is not retried.
                delFile();
                LogUtil.i("Communication","99: onError = "+response.getException().getMessage());
            }
        });
    }
    public void delFile(){
        if(fileLog.exists())
            fileLog.delete();
    }
    @Override
    public void run() {
        if(TextUtils.isEmpty(obdContent))
            return;

        writeFile(dir,fileName,obdContent);
        // fileLog is assigned here, after writing, and delFile relies on it being set.
        fileLog = new File(dir,fileName);
        if(fileLog.exists()){
           upload(fileLog);
        }
    }
    private static void writeFile(String dir,String fileName,String text) {
        File file = createFile(dir,fileName);
        if(file!=null){
            FileWriter out = null;
            BufferedWriter writer = null;
            try {
                // Passing true opens the file in append mode, so each record adds a new line
                // instead of replacing earlier ones.
                out = new FileWriter(file,true);
                writer = new BufferedWriter(out);
                writer.write(text);
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(writer!=null)
                        writer.close();
                    if(out!=null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 创建目录和文件，失败时返回 null */
    private static File createFile(String dir,String fileName) {
        File file = null;
        try {
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            file = new File(dirFile, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;

    }

}
