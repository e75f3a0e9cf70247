/*
 * Appends timestamped, tagged lines to web.log in a BLELogs folder and, when the counted size
 * reaches 50 MiB, renames it with a timestamp so the next write starts a new file. Callers take
 * the one instance from getInstance and call writeLog, which formats the line, may drop a repeat,
 * and hands it to the private writeLog. That method opens the file on demand, then writes, flushes
 * and counts. Each new or empty file starts with a getDeviceInfo header. The stream, writer, size
 * and date formatters are touched only while the instance lock is held, either directly or by a
 * synchronized caller.
 */
package com.peldatix.obdbluetooth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.draronex.ad10.MainApplication;
import com.draronex.common.ContextHolder;
import com.draronex.model.SharedPreferencesHelper;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebLogger {

    private static final String TAG = "WebLogger";
    /**
     * Equals 52,428,800. It is compared with mLogCurrentSize, which open seeds from the file's
     * byte length and each write raises by the line's char count.
     */
    private static final long MAX_FILE_SIZE = (50 * 1024 * 1024);
    private static final long ELAPSED_DELETE_TIME = (4 * 24 * 60 * 60 * 1000);

    private static final String LOG_FILE_NAME = "web";
    private static final String  LOG_FILE_EXTENSION = ".log";

    /**
     * Ends in /BLELogs/ once set, so file names are appended straight to it.
     */
    private String mLogFileDir = null;
    /**
     * Null while closed; a null mBufferedWriter is what makes the next write call open.
     */
    private FileOutputStream mFileOutputStream = null;
    private BufferedWriter mBufferedWriter = null;

    private static WebLogger bleCmdLogger = null;


    /**
     * SimpleDateFormat is not thread-safe; both formatters are used only while the instance lock
     * is held.
     */
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private long writeLongTime = 0;
    private long currentThreadID = 0;
    private String currentLog = "";
    private final SimpleDateFormat mLogFileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private Map<String, String> mLogInfo = new HashMap<String, String>();

    private WebLogger() {

    }

    public static WebLogger getInstance() {
        if (null == bleCmdLogger) {
            synchronized (WebLogger.class) {
                // Checked again inside the lock so a thread that waited there does not create a
                // second instance.
                if (null == bleCmdLogger) {
                    bleCmdLogger = new WebLogger();
                }
            }
        }

        return bleCmdLogger;
    }

    public synchronized void setLogFileDir(final String strDir) {
        mLogFileDir = strDir + "/BLELogs/";

    }

    public synchronized String getLogFileDir() {
        return mLogFileDir;
    }

    /**
     * Closes and renames web.log, returning the timestamped path, or "" if web.log does not exist.
     * The next write opens a new web.log with a fresh header.
     */
    public synchronized String forceTruncateLogFile() {
        close();
        return renameLogFile();
    }

    public void writeLog(final String strTag, final byte[] data) {
        if (null == strTag || null == data || data.length < 1) {
            return;
        }

        // Three chars per byte: %X on a Byte prints the unsigned value, so {0x01, (byte) 0xAB}
        // becomes "01 AB ".
        StringBuilder builder = new StringBuilder(data.length*3);
        for(byte b:data) {
            builder.append(String.format("%02X ", b));
        }

        writeLog(strTag, builder.toString());
    }

    public synchronized void writeLog(final String strTag, final String strMsg) {
        if (StringUtils.isNull(strTag) || StringUtils.isNull(strMsg)) {
            return;
        }

        try {
            StringBuilder strBuf = new StringBuilder();

            // Yields a line such as "<yyyy-MM-dd HH:mm:ss.SSS>[tid=12]TAG:msg\r\n", with no space
            // between the parts.
            String strHead = mSimpleDateFormat.format(new Date(System.currentTimeMillis()));
            strBuf.append(strHead);

            strBuf.append("[tid=").append(Thread.currentThread().getId()).append("]");

            strBuf.append(strTag).append(":").append(strMsg).append("\r\n");

            //同一线程50毫秒内重复的相同log 不输出
            if (StringUtils.isNull(currentLog)) {
                // The first message seeds the remembered message, time and thread. Later messages
                // are compared only with it, and these values change again only when a message is
                // dropped.
                currentLog = strMsg;
                writeLongTime = System.currentTimeMillis();
                currentThreadID = Thread.currentThread().getId();
            } else if (currentLog.equals(strMsg) && ((System.currentTimeMillis() - writeLongTime) < 50)
                    && (currentThreadID == Thread.currentThread().getId())) {
                // The drop refreshes the time, so identical messages each under 50 ms after the
                // last keep being dropped.
                currentLog = strMsg;
                writeLongTime = System.currentTimeMillis();
                currentThreadID = Thread.currentThread().getId();
                return;
            }

            // Reached when the message differs, comes from another thread or arrives 50 ms or more
            // later; the remembered state stays as it was.
            writeLog(strBuf.toString());

        } catch (Exception err) {
            err.printStackTrace();
        }

    }

    private void checkDeleteOldFile() {
        if (StringUtils.isNull(mLogFileDir)) {
            setLogFileDir(ContextHolder.getContext().getFilesDir()+"/Logging");
        }

        File file = new File(mLogFileDir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private boolean open() {
        if (null != mFileOutputStream) {
            return true;
        }

        try {
            String strFilePath;

            checkDeleteOldFile();

            strFilePath = mLogFileDir + LOG_FILE_NAME + LOG_FILE_EXTENSION;
            File file = new File(strFilePath);
            if (file.exists() && file.isFile()) {
                // Resumes the size count from what is already on disk, so the threshold covers
                // content from earlier sessions too.
                mLogCurrentSize = file.length();
            } else {
                mLogCurrentSize = 0;
            }

            mFileOutputStream = new FileOutputStream(file, true);
            mBufferedWriter = new BufferedWriter(new OutputStreamWriter(mFileOutputStream), 1024);

            // Only a new or empty file gets the header; it is flushed at once and counted toward
            // the size.
            if (mLogCurrentSize == 0) {
                String deviceInfo = getDeviceInfo(MainApplication.getInstance());
                mBufferedWriter.write(deviceInfo);
                mBufferedWriter.flush();

                mLogCurrentSize += deviceInfo.length();
            }
        } catch (FileNotFoundException fileErr) {
            LogUtil.d(TAG,"it cannot open or create log file!!!");
            close();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    private void close() {

        mBufferedWriter = null;

        if (null != mFileOutputStream) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileOutputStream = null;
        }

    }

    private long mLogCurrentSize = 0;

    synchronized private void writeLog(final String strLog) {
        if (null == strLog) {
            return;
        }

        if (null == mBufferedWriter) {
            if (!open()) {
                return;
            }
        } else {
            // If web.log was deleted or moved while open, the stream would keep writing to the old
            // file, so it is closed and reopened.
            String strFilePath = mLogFileDir + LOG_FILE_NAME + LOG_FILE_EXTENSION;
            File file = new File(strFilePath);
            if (!file.exists()) {
                close();
                open();
            }
        }

        try {
            mBufferedWriter.write(strLog);
            mBufferedWriter.flush();

            mLogCurrentSize += strLog.length();

            // Example: at 52,428,700, a 120-char line brings the count to 52,428,820, which is at
            // least 52,428,800. The file is then closed and renamed, and the next call opens a new
            // web.log.
            if (mLogCurrentSize >= MAX_FILE_SIZE) {
                //关闭之前的写入，重命名文件
                close();

                renameLogFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private String renameLogFile() {
        String strFilePathNew = mLogFileDir + LOG_FILE_NAME + mLogFileNameFormat.format(new Date(System.currentTimeMillis())) + LOG_FILE_EXTENSION;
        try {
            String strFilePath = mLogFileDir + LOG_FILE_NAME + LOG_FILE_EXTENSION;
            File file = new File(strFilePath);
            if (!file.exists() || !file.isFile()) {
                return "";
            }

            file.renameTo(new File(strFilePathNew));
        } catch (Exception err) {
            err.printStackTrace();
        }
        return strFilePathNew;
    }

    /**
     * 获取APP版本及手机参数信息
     */
    public String getDeviceInfo(Context context) {
        // Builds each new file's header: version name and code, an optional stored DEVICE_VERSION
        // value, then each field declared on Build as name = value. Every line ends in \r\n,
        // followed by two blank lines.
        StringBuffer sb = new StringBuffer();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                sb.append("APP版本信息-NAME: = " + versionName + "\r\n");
                sb.append("APP版本信息-CODE: = " + versionCode + "\r\n");

                String deviceVersion = (String) SharedPreferencesHelper.getInstance().get("DEVICE_VERSION", "");
                if(!StringUtils.isNull(deviceVersion)) {
                    sb.append("万车宝固件版本：" + " = " + deviceVersion + "\r\n");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure skips the version lines; the Build fields are still listed.
            e.printStackTrace();
        }
        Field[] fields = Build.class.getDeclaredFields();
        sb.append("手机参数信息《-------------**********START***********--------------》\r\n");
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // setAccessible permits non-public fields; for a static field, get ignores the
                // object passed, here "".
                sb.append(field.getName() + " = " + field.get("").toString() + "\r\n");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        sb.append("手机参数信息《----------------**********END***********--------------》\r\n");

        sb.append("\r\n").append("\r\n");

        return sb.toString();
    }
}
