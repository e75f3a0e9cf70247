/*
 * Appends timestamped lines to a debug.log file in a DbgLogs folder under a caller-chosen
 * directory, and rotates that file once it reaches about 50 MB. The public writeLog formats a line
 * and hands it to the synchronized private writeLog. That method opens the file lazily, first
 * pruning the folder to its four newest entries, then appends and flushes and grows a size
 * counter. At the limit it closes the stream and renames the file with a second-precision
 * timestamp, so the next write starts a new debug.log. setLogFileDir must be called before any
 * write, because every path is built from mLogFileDir.
 */
package com.peldatix.obdbluetooth;

import com.draronex.utils.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class LogExt {

    private static final String TAG = "LogExt";
    private static final String LOG_FILE_EXTENSION = ".log";
    private static final String LOG_FILE_NAME = "debug";

    private String mLogFileDir;

    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Rotation threshold, compared against the character count kept in mLogCurrentSize: 50 * 1024
     * * 1024 = 52,428,800.
     */
    private static final long MAX_FILE_SIZE = 50 * 1024 * 1024;//50MB
    private long mLogCurrentSize = 0;//当前log文件大小

    private static final long ELAPSED_DELETE_TIME = 4 * 24 * 3600 * 1000l;//4天


    /**
     * The trailing slash is required because file names are appended directly, e.g. "/data/app"
     * gives "/data/app/DbgLogs/debug.log".
     */
    public synchronized void setLogFileDir(String strDir) {
        String dir = strDir + "/DbgLogs/";
        mLogFileDir = dir;
    }

    public synchronized String getLogFileDir() {
        return mLogFileDir;
    }


    /**
     * Closes first so the stream no longer holds the file being renamed. Returns the new path, or
     * an empty string when there is no debug.log; the next write then opens a fresh file.
     */
    public synchronized String forceTruncateLogFile() {
        close();
        return renameLogFile();
    }

    /**
     * 写一条日志，行首带时间戳和当前线程id
     */
    public void writeLog(final String strTag, final String strMsg) {
        try {
            if (strTag == null || strMsg == null) {
                return;
            }

            StringBuffer sb = new StringBuffer();
            // Line layout: "2024-01-01 12:00:00.000[tid=5]Tag:msg" followed by CRLF. The format
            // object is shared, so it is used only while holding its own lock.
            String strTime;
            synchronized (mSimpleDateFormat) {
                strTime = mSimpleDateFormat.format(new Date(System.currentTimeMillis()));
            }
            sb.append(strTime).append("[tid=").append(Thread.currentThread().getId()).append("]").append(strTag).append(":").append(strMsg).append("\r\n");

            String strLog = sb.toString();

            // Goes through the synchronized overload, so lines from different threads are written
            // whole, one after another.
            this.writeLog(strLog);
        } catch (Exception ex) {
            // Failures are only printed, so logging never throws into the caller.
            ex.printStackTrace();
        }
    }


    /**
     * Runs only when open builds a new stream, i.e. on the first write and after each rotation. It
     * also creates the folder, which the later FileOutputStream needs to create debug.log.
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
                // Arguments are swapped to get newest-first order; every entry from index 4 on is
                // deleted, whether rotated or the live file.
                return Long.compare(file2.lastModified(), file1.lastModified());
            }
        });

        // 只保留最新的4个文件
        for (int i = 4; i < filesLogs.length; i++) {
            filesLogs[i].delete();
        }
    }


    //-------------内部日志文件目录的文件读写操作-------------
    private FileOutputStream mFileOutputStream;
    private BufferedWriter mBufferedWriter;

    private boolean open() {
        if (mFileOutputStream != null) {
            return true;
        }

        try {
            checkDeleteOldFile();

            String strLogFile = mLogFileDir + LOG_FILE_NAME + LOG_FILE_EXTENSION;
            File file = new File(strLogFile);
            if (file.exists() && file.isFile()) {
                // Seeding the counter with the existing length makes the size limit include what
                // earlier runs appended.
                mLogCurrentSize = file.length();
            } else {
                mLogCurrentSize = 0;
            }

            // Append mode keeps previous content; the writer's 1024-char buffer is flushed after
            // every line anyway.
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
        // Only the stream is closed; the writer holds nothing unflushed because each write is
        // followed by flush, and nulling both makes the next write reopen.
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
     * Synchronized so the stream, writer and size counter are used by one thread at a time.
     * Example: a counter at 52,428,700 plus a 150-char line gives 52,428,850, which reaches the
     * limit and triggers rotation.
     */
    private synchronized void writeLog(final String strLog) {
        if (strLog == null) {
            return;
        }

        //写入日志文件内容
        if (mBufferedWriter == null) {
            boolean bOpen = open();
            if (!bOpen) {
                return;
            }
        }
        try {
            mBufferedWriter.write(strLog);
            mBufferedWriter.flush();

            // Counts the string's characters, not encoded bytes.
            mLogCurrentSize += strLog.length();
            if (mLogCurrentSize >= MAX_FILE_SIZE) {
                //重命名log文件
                close();
                renameLogFile();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private final SimpleDateFormat mLogFileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * 重命名log文件，若不存在，什么也不敢作，返回空字符串
     * 存在，重命名生成新文件，时刻精确到秒
     */
    private String renameLogFile() {
        StringBuilder sb = new StringBuilder();
        sb.append(mLogFileDir);
        sb.append(LOG_FILE_NAME);
        sb.append(mLogFileNameFormat.format(new Date(System.currentTimeMillis())));
        sb.append(LOG_FILE_EXTENSION);
        // Produces dir + "debug<yyyyMMddHHmmss>.log", in the same folder as the live file.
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


}
