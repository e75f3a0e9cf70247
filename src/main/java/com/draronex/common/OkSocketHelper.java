/*
 * Keeps one socket connection to a configured host and port through the OkSocket client. Connect
 * opens the connection, applies options and registers a listener, send writes text frames, and
 * close and IsConnect drop or query the link. Once connected, the listener runs a heartbeat built
 * from the shared PulseData and logs incoming bodies decoded as UTF-8.
 */
package com.draronex.common;

import android.text.TextUtils;
import android.widget.Toast;

import com.client.sdk.OkSocket;
import com.client.sdk.client.ConnectionInfo;
import com.client.sdk.client.OkSocketOptions;
import com.client.sdk.client.action.SocketActionAdapter;
import com.client.sdk.client.connection.DefaultReconnectManager;
import com.client.sdk.client.connection.IConnectionManager;
import com.core.interfaces.IPulseSendable;
import com.core.pojo.OriginalData;
import com.draronex.ad10.MainApplication;
import com.draronex.model.PulseData;
import com.draronex.model.UserSendData;
import com.draronex.utils.LogUtil;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OkSocketHelper extends AspHelper {

    private IConnectionManager manager = null;
    PulseData pulseData = null;
    private OkSocketHelper() {
         pulseData = new PulseData();
    }



    private static OkSocketHelper helper;

    /**
     * Creates the single instance lazily on first call; the constructor is private, so all callers
     * share one manager and one PulseData.
     */
    public static OkSocketHelper getInstance() {
        if (helper == null) {
            helper = new OkSocketHelper();
        }
        return helper;
    }


    /**
     * Disconnects only a live connection; the manager reference is kept, so later calls can still
     * query it.
     */
    public void close() {
        if (manager != null && manager.isConnect()) {
            manager.disconnect();
        }
    }

    public boolean IsConnect() {
        if (manager != null) {
            return manager.isConnect();

        } else {
            return false;
        }
    }

    /**
     * Host and port come from the settings draronex.socket.host and draronex.socket.port (system
     * properties), the written address when unset; an empty setting fails the check below.
     */
    public void Connect() {
        String ip = System.getProperty("draronex.socket.host", "203.0.113.10");
        String port = System.getProperty("draronex.socket.port", "7879");
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(port)) {
            Toast.makeText(MainApplication.getInstance(), "ip或端口不完整,连接失败", Toast.LENGTH_LONG).show();
            return;
        }
        // Any earlier connection is dropped before a new manager replaces the field.
        close();
        // A port that is not a number makes Integer.parseInt throw NumberFormatException here.
        manager = OkSocket.open(new ConnectionInfo(ip, Integer.parseInt(port)));
        OkSocketOptions okSocketOptions = manager.getOption();
        OkSocketOptions.Builder builder = new OkSocketOptions.Builder(okSocketOptions); //参数配置
        builder.setConnectTimeoutSecond(3); //设置连接超时时间
        builder.setDelayTime(15);
        builder.setWritePackageBytes(1000); //设置单次发送的字节长度
        builder.setIsFilter(false);
        builder.setWriteByteOrder(ByteOrder.BIG_ENDIAN);//设置写数据的高低位
        builder.setReconnectionManager(new DefaultReconnectManager());
        // Options take effect only once applied back to the manager, which happens before connect
        // below.
        manager.option(builder.build());
        manager.registerReceiver(new SocketActionAdapter() {
            @Override
            public void onSocketConnectionSuccess(ConnectionInfo connectionInfo, String action) {
                LogUtil.d("--ok--", "连接成功");
                // The heartbeat starts only after a successful connection and sends pulseData on
                // the manager's schedule.
                manager.getPulseManager()
                        .setPulseSendable(pulseData)
                        .pulse();
            }

            @Override
            public void onSocketDisconnection(ConnectionInfo info, String action, Exception e) {
                super.onSocketDisconnection(info, action, e);
                LogUtil.d("--ok--", "连接断开");

            }

            @Override
            public void onSocketReadResponse(ConnectionInfo info, String action, OriginalData data) {
                super.onSocketReadResponse(info, action, data);
                String s = new String(data.getBodyBytes(), Charset.forName("utf-8"));
                LogUtil.d("--ok--", "收到消息:" + s);
                SimpleDateFormat sdf=new SimpleDateFormat("yyMMddHHmmss");
                String format = sdf.format(new Date());

            }

            @Override
            public void onPulseSend(ConnectionInfo info, IPulseSendable data) {
                super.onPulseSend(info, data);
                LogUtil.d("--ok--", "发送心跳:");
                // Feeding on every sent heartbeat resets the pulse manager's count of unanswered
                // pulses, because replies are not checked here.
                manager.getPulseManager().feed();
            }
        });
        manager.connect();
    }

    //文本的形式发送数据
    public void send(String text) {
        // Text is dropped without notice when there is no live connection or the text is null or
        // empty; otherwise it is wrapped in XUserSendData.
        if (manager != null && manager.isConnect() && !TextUtils.isEmpty(text)) {
            manager.send(new UserSendData.XUserSendData(text));
        }
    }
    /**
     * Cuts text into consecutive pieces of size characters, with the last piece shorter when the
     * length is not a multiple. For example, length 10 with size 4 gives capacity (10+3)/4 = 3 and
     * pieces [0,4), [4,8), [8,10). Empty text gives an empty list, and size 0 throws
     * ArithmeticException in the capacity division.
     */
    public static List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }
}
