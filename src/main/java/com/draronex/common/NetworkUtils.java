/*
 * Checks whether the device can actually reach the internet. It first requires a connected,
 * available Wi-Fi network, then probes reachability with a shell ping and falls back to a plain
 * HTTP GET. CheckNetwork is the only public entry point. It chains the private probes and stops at
 * the first one that succeeds, and both probes block, so the check must run off the main thread.
 */
package com.draronex.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draronex.ad10.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {
    private static final String lr = "www.devicemaker.example";

    private static final String google = "www.google.com";
    private static final String baidu = "www.baidu.com";

    private String TAG = this.getClass().getSimpleName();

    public static boolean CheckNetwork() {
        Context context = MainApplication.app;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the Wi-Fi network is looked up, so a device that is online through mobile data
        // alone gets false here.
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // 检查是否有可用网络
        boolean flag = (info != null) && info.isConnected() && info.isAvailable();
        // Probes run ping first and then HTTP, the device host before the public one; || stops at
        // the first true, so later probes run only when earlier ones fail.
        if (flag) {
            // 检查能否联网
            flag = ping(lr) || ping(google) || httpGet(lr) || httpGet(google);
        }
        return flag;
    }

    /**
     * Counts the host as reachable when a GET with 2-second connect and read timeouts returns a
     * body whose first line can be read; any exception, such as a timeout, gives false.
     */
    private static boolean httpGet(String urls){
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedReader bufferReader = null;
        try {
            URL mURL = new URL("http://" + urls);
            connection = (HttpURLConnection)mURL.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(2000);
            connection.setConnectTimeout(2000);
            // getInputStream throws for HTTP error statuses such as 404 or 500, so those responses
            // count as unreachable too.
            inputStream = connection.getInputStream();
            bufferReader = new BufferedReader(new InputStreamReader(inputStream));
            bufferReader.readLine();
            inputStream.close();
            bufferReader.close();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null){
                connection.disconnect();
            }
        }
    }

    /**
     * @return true:ping 成功 false:ping 失败
     */
    private static final boolean ping(String ip) {
        String line = null;
        BufferedReader in = null;
        Process main = null;
        InputStream pStream = null;
        try {
            // Sends one echo request (-c 1) with an overall deadline of 5 seconds (-w 5); the host
            // is appended exactly as given.
            main = Runtime.getRuntime().exec("ping -c 1 -w 5 " + ip);
            pStream = main.getInputStream();
            in = new BufferedReader(new InputStreamReader(pStream));
            StringBuffer sbf = new StringBuffer();
            // The output is read to the end before waitFor so the child process cannot stall on a
            // full pipe.
            while ((line = in.readLine()) != null) {
                sbf.append(line);
            }
            // Exit status 0 means a reply arrived; any other status, a failed exec or an
            // interrupted wait gives false.
            int status = main.waitFor();
            if (status != 0) {
                return false;
            } else {
                return true;
            }
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        }finally {
            if (in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (pStream != null){
                try {
                    pStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
