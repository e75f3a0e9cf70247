/*
 * Singleton that records one diagnostic session of OBD Bluetooth traffic into a log file and
 * uploads finished log files to a server. Lines go to debug.log in a LogSpecial folder, which is
 * renamed with a timestamp once it grows past about 50 MB. Between beginRecordLogCmd and
 * endRecordLogCmd, ObdCallback installs mCmdCallback on BleConnector, and that callback appends
 * each sent and received packet as hex to an in-memory buffer guarded by mReentrantLock.
 * endRecordLogCmd writes user info and the buffer to the file, renames it, prepends a JSON line of
 * vehicle details and uploads it. A successful upload deletes the file, and startUploadSerice
 * retries leftover files every three minutes.
 */
package com.peldatix.obdbluetooth;

import android.text.TextUtils;

import com.peldatix.obdcore.ObdImplment;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.common.OkGoHelper;
import com.draronex.common.SystemUtil;
import com.draronex.common.VersionUtil;
import com.draronex.model.User;
import com.draronex.utils.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抓日志版本单例类
 */
public class LogSpecial {
    private static final String TAG = "LogSpecial";
    private static final String LOG_FILE_EXTENSION = ".log";
    private static final String LOG_FILE_NAME = "debug";

    private String mLogFileDir;// 内部的日志目录

    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final long MAX_FILE_SIZE = 50 * 1024 * 1024;//50MB
    private long mLogCurrentSize = 0;//当前log文件大小

    private static final long ELAPSED_DELETE_TIME = 4 * 24 * 3600 * 1000l;//4天

    private static LogSpecial mLogSpecial = new LogSpecial();
    /**
     * With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor only starts threads beyond the
     * core size when the queue is full, so at most two threads run submitted tasks and the rest
     * wait in the queue.
     */
    private static ExecutorService mExecutorService = new ThreadPoolExecutor(2, 3, 2, TimeUnit.MINUTES, new LinkedBlockingQueue());

    private LogSpecial() {

    }

    public static LogSpecial getInstance() {
        return mLogSpecial;
    }

    public synchronized void setLogFileDir(String strDir) {
        // Paths are built by appending file names directly, so the trailing slash is required.
        String dir = strDir + "/LogSpecial/";
        mLogFileDir = dir;
    }

    public synchronized String getLogFileDir() {
        return mLogFileDir;
    }

    /**
     * Used by endRecordLogCmd to turn the live debug.log into a timestamped file even when no size
     * rotation happened. Returns that path, or an empty string when there is no debug.log.
     */
    private synchronized String forceTruncateLogFile() {
        close();
        return renameLogFile();
    }

    /**
     * Lists only rotated files: regular files whose names start with debug and end with .log but
     * are not exactly debug.log, so the file still being written is never picked. Returns null
     * when the folder is missing or listing fails, and the caller checks for that.
     */
    private synchronized File[] getAllLogFile() {
        File[] files = null;
        try {
            files = new File(mLogFileDir).listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (!file.isFile()) {
                        return false;
                    }
                    String name = file.getName();
                    if (TextUtils.isEmpty(name)) {
                        return false;
                    }
                    if (!name.startsWith(LOG_FILE_NAME)) {
                        return false;
                    }
                    if (!name.endsWith(LOG_FILE_EXTENSION)) {
                        return false;
                    }
                    if (TextUtils.equals(LOG_FILE_NAME + LOG_FILE_EXTENSION, name)) {
                        return false;
                    }

                    return true;
                }
            });
        } catch (Exception ex) {

        }
        return files;
    }

    /**
     * A Byte argument formatted with %X is shown unsigned, so {0x41, -1} becomes "41 FF ", exactly
     * the 3 * count chars reserved.
     */
    public void writeLog(final String strTag, final byte[] data) {
        do {
            if (strTag == null || data == null || data.length < 1) {
                return;
            }

            int count = data.length;
            StringBuilder sb = new StringBuilder(3 * count);
            for (byte b : data) {
                sb.append(String.format("%02X ", b));
            }

            this.writeLog(strTag, sb.toString());
        } while (false);
    }


    /**
     * 写一条日志，行首带时间戳和当前线程id
     */
    public void writeLog(final String strTag, final String strMsg) {
        try {
            do {
                if (strTag == null || strMsg == null) {
                    break;
                }

                StringBuffer sb = new StringBuffer();
                // Produces "<yyyy-MM-dd HH:mm:ss.SSS>[tid=12]Tag:msg" plus CRLF before handing it
                // to the synchronized writer.
                sb.append(mSimpleDateFormat.format(new Date(System.currentTimeMillis()))).append("[tid=").append(Thread.currentThread().getId()).append("]").append(strTag).append(":").append(strMsg).append("\r\n");

                String strLog = sb.toString();

                this.writeLog(strLog);
            } while (false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Creates the folder, then deletes every listed entry after the first four in the comparator's
     * order.
     */
    private void checkDeleteOldFile() {
        File dirLog = new File(mLogFileDir);
        if (!dirLog.exists()) {
            dirLog.mkdirs();
        }

        long llCurrent = System.currentTimeMillis();
        File[] filesLogs = dirLog.listFiles();
        if (filesLogs == null) {
            return;
        }

        Arrays.sort(filesLogs, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return (int) (file2.lastModified() - file1.lastModified());
            }
        });

        for (int i = 4; i < filesLogs.length; i++) {
            filesLogs[i].delete();
        }
    }


    //-------------内部日志文件目录的文件读写操作-------------
    private FileOutputStream mFileOutputStream;
    private BufferedWriter mBufferedWriter;

    /**
     * 创建日志目录
     */
    private void createLogDir() {
        File dirLog = new File(mLogFileDir);
        if (!dirLog.exists()) {
            dirLog.mkdirs();
        }
    }

    private boolean open() {
        // An open stream means the writer is open too, since open and close set and clear both
        // together.
        if (mFileOutputStream != null) {
            return true;
        }

        try {
            createLogDir();

            String strLogFile = mLogFileDir + LOG_FILE_NAME + LOG_FILE_EXTENSION;
            File file = new File(strLogFile);
            // Starting from the existing length keeps the size limit counting content left by
            // earlier runs.
            if (file.exists() && file.isFile()) {
                mLogCurrentSize = file.length();
            } else {
                mLogCurrentSize = 0;
            }

            // Append mode; the writer is flushed after each line, so its 1024-char buffer never
            // holds data across calls.
            mFileOutputStream = new FileOutputStream(file, true);
            mBufferedWriter = new BufferedWriter(new OutputStreamWriter(mFileOutputStream), 1024);
            return true;
        } catch (FileNotFoundException ex) {
            LogUtil.d(TAG, "it cannot open or create log file!!!");
            close();
            return false;
        }
    }

    private void close() {
        // Only the underlying stream needs closing because every write is already flushed; nulling
        // both makes the next write reopen the file.
        mBufferedWriter = null;

        if (mFileOutputStream != null) {
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFileOutputStream = null;
        }
    }

    /**
     * 写入日志文件内容， 若日志文件大小超过指定值，重命名log文件
     *
     * @return 若被重命名，则返回新文件名，若没被重命名啥也不干，就返回空字符串
     */
    private synchronized String writeLog(final String strLog) {
        do {
            if (strLog == null) {
                break;
            }

            //写入日志文件内容
            if (mBufferedWriter == null) {
                boolean bOpen = open();
                if (!bOpen) {
                    break;
                }
            }
            try {
                mBufferedWriter.write(strLog);
                mBufferedWriter.flush();

                // Counts characters, not encoded bytes. For example, at 52,428,700 a 150-char line
                // reaches 52,428,850, which is at or above 52,428,800, so the file is rotated.
                mLogCurrentSize += strLog.length();
                if (mLogCurrentSize >= MAX_FILE_SIZE) {
                    //重命名log文件
                    close();
                    return renameLogFile();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } while (false);

        return "";
    }


    private final SimpleDateFormat mLogFileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * 重命名log文件，若不存在，什么也不敢作，返回空字符串
     * 存在，重命名生成新文件，时间精确到秒
     */
    private synchronized String renameLogFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(mLogFileDir);
        sb.append(LOG_FILE_NAME);
        sb.append(mLogFileNameFormat.format(new Date(System.currentTimeMillis())));
        sb.append(LOG_FILE_EXTENSION);
        // Gives dir + "debug<yyyyMMddHHmmss>.log", a name that getAllLogFile accepts as a rotated
        // file.
        String newName = sb.toString();

        try {
            String strLogFile = mLogFileDir + LOG_FILE_NAME + LOG_FILE_EXTENSION;
            File file = new File(strLogFile);
            if (!file.exists() || !file.isFile()) {
                newName = "";
                return newName;
            }

            File f2 = new File(newName);
            // The renameTo result is not checked, so the computed name is returned whether or not
            // the rename took place.
            file.renameTo(f2);
        } catch (Exception ignored) {

        }

        return newName;
    }

    public void submitLog(Runnable runnable) {
        // Runs the task on the shared pool; the Future from submit is dropped, so the caller sees
        // neither a result nor an exception.
        mExecutorService.submit(runnable);
    }

    /**
     * Guards mLogSb and mLogTempInfo, which the Bluetooth callbacks, the setters and the record
     * begin and end methods reach from different threads.
     */
    private ReentrantLock mReentrantLock = new ReentrantLock();
    /**
     * 日志内容中body部分
     */
    StringBuilder mLogSb = null;
    /**
     * 是否正在抓日志
     */
    private AtomicBoolean mIsRecording = new AtomicBoolean(false);

    /**
     * 带到日志文件中的临时信息
     */
    private LogTempInfo mLogTempInfo = null;

    public boolean isRecording() {
        return mIsRecording.get();
    }

    public boolean isEndRecording() {
        return !mIsRecording.get();
    }

    /**
     * Sets the flag, then replaces the buffer and vehicle info under the lock, discarding anything
     * left from an earlier session.
     */
    public void beginRecordLogCmd() {
        mIsRecording.set(true);
        mReentrantLock.lock();
        mLogSb = new StringBuilder();
        mLogTempInfo = new LogTempInfo();
        mReentrantLock.unlock();
    }

    /**
     * Ignored until beginRecordLogCmd has created mLogTempInfo; setVin and setProtocol follow the
     * same rule.
     */
    public void setBtState(String btState) {
        mReentrantLock.lock();
        if (mLogTempInfo != null) {
            mLogTempInfo.setBtState(btState);
        }
        mReentrantLock.unlock();
    }

    public void setVin(String vin) {
        mReentrantLock.lock();
        if (mLogTempInfo != null) {
            mLogTempInfo.setVin(vin);
        }
        mReentrantLock.unlock();
    }

    public void setProtocol(String protocol) {
        mReentrantLock.lock();

        if (mLogTempInfo != null) {
            mLogTempInfo.setProtocol(protocol);
        }

        mReentrantLock.unlock();
    }

    /**
     * Writes, in order, the user block, a raw "【cmd】" header, the buffered traffic and an "【END】"
     * marker, so the file reads top to bottom as one session. mLogSb is not cleared here, so
     * callbacks keep appending to it until the next beginRecordLogCmd replaces it.
     */
    public void endRecordLogCmd() {
        this.writeUserInfo();
        this.writeLog("【cmd】\r\n");
        mReentrantLock.lock();
        // Holding the lock during the copy stops callbacks from appending to the buffer halfway
        // through.
        if (mLogSb != null && mLogSb.length() > 0) {
            this.writeLog(mLogSb.toString());
        }
        mReentrantLock.unlock();

        // Non-empty only if this write pushed the file to the size limit and rotated it.
        String file = this.writeLog("【END】");
        if (TextUtils.isEmpty(file)) {
            // Otherwise the live file is closed and renamed here, so the session always ends as
            // its own timestamped file.
            file = forceTruncateLogFile();
        }
        // Must run before upload, which reads the first line back as the vehicle info.
        this.insertLogTempInfo(new File(file));
        mIsRecording.set(false);

        upload(new File(file));
    }

    /**
     * 将临时信息插入到文件的第一行
     */
    private void insertLogTempInfo(File logFile) {
        do {
            if (mLogTempInfo == null) {
                return;
            }

            StringBuilder sb = new StringBuilder(1000);
            sb.append(mLogTempInfo.toString());//第一行
            sb.append("\r\n");
            //第二行起为原文件内容
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
                while (bufferedReader.ready()) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        continue;
                    }

                    sb.append(line);
                    sb.append("\r\n");
                }
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } catch (IOException ie) {
                ie.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Deleting first and then writing through a non-append stream replaces the old
                // content entirely; any failure here is ignored.
                logFile.delete();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile)), 1024);
                bufferedWriter.write(sb.toString());
                bufferedWriter.close();
            } catch (Exception ignored) {

            }
        } while (false);
    }

    /**
     * Vehicle details for one session, carried as a single JSON line at the top of the log file.
     */
    public static class LogTempInfo {
        private String vin;
        private String protocol;
        private String btState;

        public String getVin() {
            return vin;
        }

        public void setVin(String vin) {
            this.vin = vin;
        }

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public String getBtState() {
            return btState;
        }

        public void setBtState(String btState) {
            this.btState = btState;
        }

        @Override
        public String toString() {
            // Nulls become empty strings, so an empty instance prints
            // {"vin":"","protocol":"","btState":""} and all three keys are present for fromJson.
            org.json.JSONObject json = new org.json.JSONObject();
            try {
                json.put("vin", this.vin == null ? "" : this.vin);
                json.put("protocol", this.protocol == null ? "" : this.protocol);
                json.put("btState", this.btState == null ? "" : this.btState);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json.toString();
        }

        /**
         * Returns null for empty input, for text that is not a JSON object (such as an ordinary
         * timestamped line) and for an object lacking any of the three keys, because JSONObject
         * and getString throw JSONException in those cases.
         */
        public static LogTempInfo fromJson(final String jsonString) {
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }

            try {
                JSONObject json = new JSONObject(jsonString);
                LogTempInfo res = new LogTempInfo();
                res.vin = json.getString("vin");
                res.protocol = json.getString("protocol");
                res.btState = json.getString("btState");
                return res;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Handed to the OBD core through getICallback so it can start and stop traffic capture.
     */
    private ObdImplment.ICallback mICallback = new ObdCallback();

    public ObdImplment.ICallback getICallback() {
        return mICallback;
    }

    public static class ObdCallback implements ObdImplment.ICallback {
        @Override
        public void begin() {
            // Routes Bluetooth sends and receives to this singleton's mCmdCallback; end removes it
            // by passing null.
            BleConnector.getInstance().setCmdCallback(LogSpecial.getInstance().mCmdCallback);
        }

        @Override
        public void end() {
            BleConnector.getInstance().setCmdCallback(null);
        }
    }

    /**
     * Appends each packet as "send: " or "recv: " plus hex and CRLF; for example, a sent {0x01,
     * (byte) 0xC0} gives "send: 01 C0 ". Nothing is stored before the first beginRecordLogCmd,
     * since mLogSb is null until then.
     */
    private BleConnector.CmdCallback mCmdCallback = new BleConnector.CmdCallback() {
        @Override
        public void onSend(byte[] data) {
            LogSpecial.this.mReentrantLock.lock();
            try {
                if (LogSpecial.this.mLogSb != null) {
                    LogSpecial.this.mLogSb.append("send: ");
                    for (int i = 0; i < data.length; i++) {
                        // Masking with 0xff passes a non-negative int, so each byte prints as two
                        // hex digits.
                        LogSpecial.this.mLogSb.append(String.format("%02X ", data[i] & 0xff));
                    }
                    LogSpecial.this.mLogSb.append("\r\n");
                }
            } catch (Exception ex) {

            }
            // Exceptions are caught inside the try, so this unlock is always reached and the lock
            // is not left held.
            LogSpecial.this.mReentrantLock.unlock();
        }

        @Override
        public void onRecv(byte[] data) {
            LogSpecial.this.mReentrantLock.lock();

            try {
                if (LogSpecial.this.mLogSb != null) {
                    LogSpecial.this.mLogSb.append("recv: ");
                    for (int i = 0; i < data.length; i++) {
                        LogSpecial.this.mLogSb.append(String.format("%02X ", data[i] & 0xff));
                    }
                    LogSpecial.this.mLogSb.append("\r\n");
                }
            } catch (Exception ignored) {

            }

            LogSpecial.this.mReentrantLock.unlock();
        }
    };

    private void writeUserInfo() {
        try {
            // Parses the cached user JSON with Gson and falls back to an empty User when nothing
            // is cached. Any exception while building the block, e.g. from a null boxInfo, drops
            // the whole block silently.
            ACache aCache = ACache.get(MainApplication.getInstance());
            User userExt = new Gson().fromJson(aCache.getAsString("user"), User.class);
            if (userExt == null) {
                userExt = new User();
            }
            StringBuilder builder = new StringBuilder(100);
            builder.append("\r\n").append("userName:").append(userExt.name == null ? "" : userExt.name).append("\r\n")
                    .append("email:").append(userExt.email == null ? "" : userExt.email).append("\r\n")
                    .append("region:").append(userExt.region == null ? "" : userExt.region).append("\r\n")
                    .append("appVersionName:" + VersionUtil.getVersionName(MainApplication.getInstance()) + "\r\n")
                    .append("appVersionCode:" + VersionUtil.getVersionCode(MainApplication.getInstance()) + "\r\n")
                    .append("vciVersion:" + MainApplication.getInstance().boxInfo.strVersion + "\r\n")
                    .append("vciSerial:" + MainApplication.getInstance().boxInfo.strSn + "\r\n")
                    .append("osVersion:Android " + SystemUtil.getSystemVersion() + "\r\n")
                    .append("phonoeBrand:" + SystemUtil.getDeviceBrand() + "\r\n")
                    .append("phoneModel:" + SystemUtil.getSystemModel() + "\r\n");

            // Written through the timestamped overload, so the block starts with a timestamp and
            // the 【UserInfo】 tag.
            writeLog("【UserInfo】", builder.toString());
        } catch (Exception ex) {

        }
    }

    /**
     * 重命名当前日志文件，然后每三分钟轮询一次，
     * 把已有的日志文件上传至服务器
     */
    public void startUploadSerice() {
        LogUtil.d(TAG, "upload log file start service");

        // Renames the live debug.log first, so content from a previous run counts as a rotated
        // file and is sent on the first pass.
        this.renameLogFile();

        // The loop stops only if mExecutorService is shut down. A file whose upload fails stays on
        // disk and is sent again on each pass until a successful upload deletes it.
        new Thread(() -> {
            do {
                if (mExecutorService.isShutdown()) {
                    break;
                }

                File[] logFreps = getAllLogFile();
                if (logFreps != null && logFreps.length > 0) {
                    for (File file : logFreps) {
                        try {
                            upload(file);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    LogUtil.d(TAG, "upload log file start service,file count=" + logFreps.length);
                }

                try {
                    // Waits three minutes, 3 * 60 * 1000 = 180,000 ms; an interrupt only cuts the
                    // current wait short.
                    Thread.sleep(3 * 60 * 1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } while (true);
        }).start();
    }

    /**
     * 上传日志到服务器
     *
     * @param filePath 文件路径
     */
    private void upload(final File filePath) {
        // Reads just the first line and parses it as LogTempInfo. A file without the prepended
        // JSON line leaves logTempInfo null, and the btstate, carprotocol and vin fields are then
        // not sent.
        LogTempInfo logTempInfo = null;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
            while (bufferedReader.ready()) {
                String line = bufferedReader.readLine();
                logTempInfo = LogTempInfo.fromJson(line);
                break;
            }

            bufferedReader.close();
        } catch (Exception ignored) {

        }

        ACache aCache = ACache.get(MainApplication.getInstance());
        User userExt = new Gson().fromJson(aCache.getAsString("user"), User.class);
        if (userExt == null) {
            userExt = new User();
        }
        OkGoHelper okGoHelper = new OkGoHelper();
        HttpParams params = new HttpParams();
        params.put("appver", VersionUtil.getVersionCode(MainApplication.getInstance()));
        // Sends an empty box version when boxInfo is missing.
        if (MainApplication.getInstance().boxInfo != null) {
            params.put("boxver", MainApplication.getInstance().boxInfo.strVersion);
        } else {
            params.put("boxver", "");
        }

        params.put("content", "自动采集日志");
        // Missing user fields are sent as "--" placeholders.
        params.put("email", userExt.email != null ? userExt.email : "--");
        params.put("osver", "Android " + SystemUtil.getSystemVersion());
        params.put("phonebrand", SystemUtil.getDeviceBrand());
        params.put("phonemodel", SystemUtil.getSystemModel());
        params.put("region", userExt.region != null ? userExt.region : "--");
        params.put("username", userExt.name != null ? userExt.name : "--");
        // The log file itself is attached as the file field of the POST.
        params.put("file", filePath);
        if (logTempInfo != null) {
            params.put("btstate", logTempInfo.getBtState() != null ? logTempInfo.getBtState() : "");
            params.put("carprotocol", logTempInfo.getProtocol() != null ? logTempInfo.getProtocol() : "");
            params.put("vin", logTempInfo.getVin() != null ? logTempInfo.getVin() : "");
        }
        okGoHelper.post(Constants.logcat_upload, params, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtil.i(TAG, "upload log file success:" + response.body());
                //delete file
                delFile(filePath);
            }

            @Override
            public void onError(Response<String> response) {
                // On error the file is kept, so the upload loop tries it again.
                super.onError(response);
                LogUtil.i(TAG, "upload log file error:" + response.getException().getMessage());
            }
        });
    }

    private void delFile(File filePath) {
        // Null or missing files are skipped.
        if (filePath != null && filePath.exists()) {
            filePath.delete();
        }
    }

}
