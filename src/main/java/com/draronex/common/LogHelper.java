package com.draronex.common;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogHelper {
    InputStream is = null;
    Thread thread;

    public LogHelper(){

    }

    /**
     * Each call starts a new thread and logcat process and overwrites thread and is. The loop
     * exits when the stream ends or an exception is thrown, and the stream is then closed.
     */
    public void record(){
        thread = new Thread(() -> {
            try {
                Runtime runtime = Runtime.getRuntime();
                Process process = runtime.exec(new String[]{"logcat", "Communication:D *:S"});
                is = process.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = "";
                while (true) {
                    line = reader.readLine();
                    if(line == null){
                        break;
                    }
                    if(TextUtils.isEmpty(line)){
                        continue;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        });
        thread.start();
    }



}
