/*
 * Appends timestamped Bluetooth command log lines to a single blecmd.log file through one shared,
 * lazily created instance. Each public write formats a line, may drop a repeated message, and then
 * passes it to a private writer that opens the file on demand. When the file is new or empty, the
 * writer first puts an app and device info header at its top. The file is rotated by renaming it
 * with a timestamp once the tracked size reaches the limit. All file state is held in instance
 * fields and used under the instance lock.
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

public class BleCmdLogger {
	private static final String TAG = "BleCmdLogger";

	private static final String LOG_FILE_NAME = "blecmd";
	private static final String LOG_FILE_EXTENSION = ".log";
	/**
	 * The limit is 52,428,800 and is compared against mLogCurrentSize, not the file length read
	 * again from disk.
	 */
	private static final long MAX_FILE_SIZE = 50 * 1024 * 1024;
	private static final long ELAPSED_DELETE_TIME = 4 * 24 * 60 * 60 * 1000;

	private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
    private FileOutputStream mFileOutputStream;
    private BufferedWriter mBufferedWriter;
	private String mLogFileDir;
	
	/**
	 * These hold the message, time and thread id used to drop repeats; they are set by the first
	 * message and refreshed only when a message is dropped.
	 */
	private long writeLongTime=0;
	private long currentThreadID=0;
	private String currentLog="";
	private Map<String, String> mLogInfo = new HashMap<String, String>();

	private static BleCmdLogger bleCmdLogger = null;

	/**
	 * Creates the single logger on first call; every caller shares its open file and repeat-check
	 * state.
	 */
	public static BleCmdLogger getInstance() {
		if (bleCmdLogger == null) {
			synchronized (BleCmdLogger.class) {
				if (bleCmdLogger == null) {
					bleCmdLogger = new BleCmdLogger();
				}
			}
		}
		return bleCmdLogger;
	}

	private BleCmdLogger() {

	}

	/**
	 * The given path gets "/BLELogs/" appended, so the directory used always ends with a separator
	 * and file names can be joined directly.
	 */
	public synchronized void setLogFileDir(String strDir) {
		mLogFileDir = strDir + "/BLELogs/";
	}

	public synchronized String getLogFileDir() {
		return mLogFileDir;
	}

	/**
	 * After this, the next write reopens an empty blecmd.log and writes a fresh header. It returns
	 * the timestamped path, or an empty string when no current log file exists.
	 */
	public synchronized String forceTruncateLogFile() {
		close();
		return renameLogFile();
	}

	/**
	 * Each byte becomes two uppercase hex digits and a space, so {0x41, 0x0D} logs as "41 0D ".
	 * Null tags, null arrays and empty arrays are ignored.
	 */
	public void writeLog(final String strTag, final byte[] data) {
		if (strTag != null && data != null && data.length >= 1) {
			StringBuilder sb = new StringBuilder(data.length * 3);

			int count = data.length;
			for (int i = 0; i < count; i++) {
				sb.append(String.format("%02X ", data[i]));
			}
			writeLog(strTag, sb.toString());
		}
	}

	/**
	 * Builds a line of the form time[tid=N]tag:msg followed by CRLF, then hands it to the private
	 * writer.
	 */
	public synchronized void writeLog(final String strTag, final String strMsg) {
		if (strTag == null || strMsg == null)
			return;

		try {
			StringBuilder strBuilder = new StringBuilder();
			Date date = new Date(System.currentTimeMillis());
			strBuilder.append(mSimpleDateFormat.format(date)).append("[tid=")
					.append(Thread.currentThread().getId()).append("]")
					.append(strTag).append(":").append(strMsg).append("\r\n");
			// A message is dropped only if it equals the stored one, comes on the same thread and
			// arrives under 50 ms after the stored time. For example, with the same text at 0, 30
			// and 70 ms, the second and third are dropped, because each drop moves the stored time
			// forward.
			if(StringUtils.isNull(currentLog)){
				currentLog = strMsg;
				writeLongTime= System.currentTimeMillis();
				currentThreadID = Thread.currentThread().getId();  
			}else{
				if(currentLog.equals(strMsg)&&(System.currentTimeMillis()-writeLongTime)<50&&currentThreadID==Thread.currentThread().getId()){
					currentLog = strMsg;
					writeLongTime= System.currentTimeMillis();
					currentThreadID = Thread.currentThread().getId();  
					return;
				}
			}
			writeLog(strBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 确保日志目录存在
	private void checkDeleteOldFile() {
		// With no directory set, the default becomes the app files dir plus /Logging/BLELogs/.
		if (StringUtils.isNull(mLogFileDir)) {
			setLogFileDir(ContextHolder.getContext().getFilesDir() + "/Logging");
		}
		File fileDir = new File(mLogFileDir);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
	}

	// 打开日志文件
	private boolean open() {
		// Returns false only when the file cannot be opened or created. Other failures are printed
		// and still return true.
		if (mFileOutputStream != null) {
			return true;
		}

		try {
			checkDeleteOldFile();
			String strFile = mLogFileDir + LOG_FILE_NAME + LOG_FILE_EXTENSION;
			File logFile = new File(strFile);
			if (logFile.exists() && logFile.isFile()) {
				mLogCurrentSize = logFile.length();			
			} else {
				mLogCurrentSize = 0;
			}
			mFileOutputStream = new FileOutputStream(logFile, true);
			mBufferedWriter = new BufferedWriter(new OutputStreamWriter(mFileOutputStream), 1024);
			// The header is written only for a missing or empty file, and its length is counted
			// toward the rotation size.
			if (mLogCurrentSize == 0) {
				String deviceInfo = getDeviceInfo(MainApplication.getInstance());			
				mBufferedWriter.write(deviceInfo);
				mBufferedWriter.flush();	
				mLogCurrentSize = mLogCurrentSize + deviceInfo.length();
			}
		} catch (FileNotFoundException e) {
			LogUtil.d(TAG, "it cannot open or create log file!!!");
			close();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	// 关闭日志文件
	private void close() {
        // The writer is dropped without being closed itself; every write is flushed, so no
        // buffered text is left in it.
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
	 * Starts from the file's byte length when it is opened and then grows by the character count
	 * of each written line.
	 */
	private long mLogCurrentSize = 0;
	private synchronized void writeLog(final String strLog) {
		if (strLog == null)
			return;
		// 判断文件是否被删除，如果删除，重新创建一个文件
		if (mBufferedWriter == null) {
			if (!open())
				return;
		} else {
			// If the file was removed while open, closing and reopening creates a new file with a
			// header before this line is written.
			String strFile = mLogFileDir + LOG_FILE_NAME + LOG_FILE_EXTENSION;
			File logFile = new File(strFile);
			if (!logFile.exists()) {
				close();
				open();
			}
		}

		try {
			mBufferedWriter.write(strLog);
			mBufferedWriter.flush();
			mLogCurrentSize += strLog.length();
			// Closing before the rename leaves the writer null, so the next write opens a new
			// blecmd.log.
			if (mLogCurrentSize >= MAX_FILE_SIZE) {
				close();
				renameLogFile();
			} 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 重命名日志文件
	private final SimpleDateFormat mLogFileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * The new name inserts a timestamp to the second between blecmd and .log, in the same
	 * directory.
	 */
	private String renameLogFile() {
		String src = mLogFileDir + LOG_FILE_NAME + LOG_FILE_EXTENSION;
		String newFile = mLogFileDir + LOG_FILE_NAME + mLogFileNameFormat.format(new Date(System.currentTimeMillis())) + LOG_FILE_EXTENSION;
		try {
			File file = new File(src);
			if (!file.exists() || !file.isFile()) {
				return "";
			}
			File newfile = new File(newFile);
			file.renameTo(newfile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newFile;
	}

	/**
	 * 获取APP版本信息与手机参数信息
	 * 
	 * @param context
	 * @return 设备信息文本
	 */
	public String getDeviceInfo(Context context) {
		StringBuffer strDeviceInfo = new StringBuffer();
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			// Version lines are added only when package info is found; the stored DEVICE_VERSION
			// is added only if it is non-empty.
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				strDeviceInfo.append("APP版本信息-NAME: = " + versionName + "\r\n");
				strDeviceInfo.append("APP版本信息-CODE: = " + versionCode + "\r\n");
				String devInf = (String) SharedPreferencesHelper
						.getInstance().get("DEVICE_VERSION", "");
				if (!StringUtils.isNull(devInf)) {
					strDeviceInfo.append("万车宝固件版本： = " + devInf + "\r\n");
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// 获取手机相关信息,供参考
		Field[] fields = Build.class.getDeclaredFields();
		strDeviceInfo
				.append("手机参数信息《-------------**********START***********--------------》\r\n");
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				// For static fields the object passed to get is ignored. A field whose read throws
				// an argument or access error is skipped.
				strDeviceInfo.append(field.getName() + " = "
						+ field.get("").toString() + "\r\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		strDeviceInfo
				.append("手机参数信息《----------------**********END***********--------------》\r\n");
		strDeviceInfo.append("\r\n");
		strDeviceInfo.append("\r\n");
		return strDeviceInfo.toString();
	}

}
