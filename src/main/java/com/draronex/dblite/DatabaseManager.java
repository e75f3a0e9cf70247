package com.draronex.dblite;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.common.FileMD5;
import com.draronex.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * 从assets目录下提取并安装数据库文件。
 */
public class DatabaseManager {

    private static String TAG = "DatabaseManager";

    private static final String ASSERT_DB_FILE = "xtooldb";

    private static final String TARGET_DB_FILE_PREFIX = "xtooldb_";
    private static final String BASE_TABLE_NAME = "obd";


    /**
     * @param context 安装数据库文件到系统readabledirectory
     */
    public static String installDatabase(Context context) {
        String dbFullName = copyAssetDatabaseFileToReadableDirectory(context, ASSERT_DB_FILE);
        return dbFullName;
    }

    /***
     * 根据culture获取对应的表名称
     * @param culture 地区码
     * @return tbName
     */
    public static String getTableName(String culture) {

        if (TextUtils.isEmpty(culture)) {
            return BASE_TABLE_NAME;
        }

        String prefix = "obd_";
        String tableName = null;

        int postionHyphen = culture.indexOf('-');
        if (postionHyphen > 0) {
            if (culture.toLowerCase().equals("zh-hk")) {
                tableName = prefix + "tw";
            } else if (culture.toLowerCase().equals("zh-tw")) {
                tableName = prefix + "tw";
            } else if (culture.toLowerCase().equals("zh-cn")) {
                tableName = prefix + "cn";
            } else {
                String mainCulture = culture.toLowerCase().split("-")[0];
                tableName = prefix + mainCulture;
            }
        } else {
            if (culture.toLowerCase().equals("zh")) {
                tableName = prefix + "cn";
            } else {
                tableName = prefix + culture.toLowerCase();
            }
        }
        return tableName;
    }

    /**
     * 拷贝assets目录下的数据库文件到系统存储目录
     *
     * @param context      Context 对象
     * @param assetFileDB  assets资源文件名称
     */
    private static String copyAssetDatabaseFileToReadableDirectory(Context context, final String assetFileDB) {
        if (TextUtils.isEmpty(assetFileDB)) {
            return "";
        }
        InputStream assetDbStream;
        String storeFolder = context.getFilesDir().getAbsolutePath();
        String result = "";

        byte[] buff = new byte[2];

        try {
            assetDbStream = context.getAssets().open(assetFileDB); // get input stream of the asset file.

            // get target db file version and current db file full name.
            assetDbStream.read(buff, 0, buff.length);
            // The first two bytes of the asset hold a big-endian version. The shift and OR combine
            // them, so bytes 0x01 0x02 give 258. Each byte is read as unsigned, so the version is
            // never negative. These bytes are already consumed before the
            // compare or save below, so the saved copy starts at byte 3.
            int assetDbVersion = ((buff[0] & 0xFF) << 8) | (buff[1] & 0xFF);

            DatabaseVersion databaseVersion = getCurrentDatabaseVersion(storeFolder);
            // The installed file is named by version. For example, version 258 is stored as
            // files/xtooldb_258.
            String targetFullFileDB = storeFolder + "/" + TARGET_DB_FILE_PREFIX + assetDbVersion;
            LogUtil.i(TAG, "copyAssetDatabaseFileToReadableDirectory: " + targetFullFileDB);

            // Only a strictly newer asset replaces the stored copy. An equal or older asset reuses
            // the existing file.
            if (assetDbVersion > databaseVersion.getVersion()) { // db file needed to updated.
                //delete old db file to avoid wasting of storage space.
                if(databaseVersion.getVersion() > -1){
                    // The old version is deleted before copying. If the copy fails, no database
                    // file is left.
                    databaseVersion.getFile().delete();
                }

                //if the target db file is already existed && target files is equals to assert file,
                //then return the file directly, else, do saving operation.
                File fileTarget = new File(targetFullFileDB);
                if (fileTarget.exists()) {
                    FileInputStream fileDbStream = new FileInputStream(fileTarget);

                    // An existing file with identical content is kept and not rewritten.
                    boolean equals = FileMD5.fileEqualsInputStream(assetDbStream, fileDbStream, false);

                    fileDbStream.close();

                    if (equals) {
                        return targetFullFileDB;
                    }

                    assetDbStream.close();
                    assetDbStream = context.getAssets().open(assetFileDB);
                    assetDbStream.read(buff, 0, buff.length);
                }

                //保存到新版本文件名称
                targetFullFileDB = saveStream(assetDbStream, targetFullFileDB);
            } else {  //已存在时，直接返回原始地址
                targetFullFileDB = databaseVersion.getFile().getAbsolutePath();
            }

            assetDbStream.close();
            result = targetFullFileDB;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 保存stream到指定文件
     *
     * @param sourceStream Inputstream对象
     * @param targetFullFileDB 目标文件全路径
     * @return 成功时返回目标文件路径，失败时返回null
     */
    private static String saveStream(InputStream sourceStream, String targetFullFileDB) {
        File fileToSave = new File(targetFullFileDB);
        // Deleting first makes sure the new file is written from empty.
        if (fileToSave.exists()) {
            fileToSave.delete();
        }

        FileOutputStream fileOutStream = null;
        try {
            fileOutStream = new FileOutputStream(fileToSave);

            byte[] buff = new byte[1024 * 8];
            int len = 0;
            while ((len = sourceStream.read(buff, 0, buff.length)) > 0) {
                fileOutStream.write(buff, 0, len);
            }

            return targetFullFileDB;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutStream != null) {
                try {
                    fileOutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 获取当前目录下的数据库版本信息
     *
     * @return 如果没有数据库，则版本为-1
     */
    private static DatabaseVersion getCurrentDatabaseVersion(final String storedFolder) {
        DatabaseVersion ver = new DatabaseVersion();
        ver.setFile(null);
        ver.setVersion(-1);

        File storePath = new File(storedFolder);
        if (!storePath.isDirectory()) {
            return ver;
        }

        //获取符合文件名前缀（不区分大小写）的文件列表
        File[] foundFiles = storePath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Sub-folders are skipped; only files are accepted.
                if (new File(dir, filename).isDirectory()) {
                    return false;
                }
                return filename.toLowerCase().startsWith(TARGET_DB_FILE_PREFIX.toLowerCase());
            }
        });

        if (foundFiles != null && foundFiles.length > 0) {
            // Only the first matching file is used. The order of listFiles is not defined, so with
            // several copies any one of them may be chosen. A suffix that is not a number throws
            // NumberFormatException.
            String firstFileName = foundFiles[0].getName();
            int versionNo = Integer.valueOf(firstFileName.replace(TARGET_DB_FILE_PREFIX, ""));
            ver.setVersion(versionNo);
            ver.setFile(foundFiles[0]);
        }

        return ver;
    }

    /**
     * Holds the stored version and its file. -1 with a null file means nothing is installed.
     */
    static class DatabaseVersion {
        private int version;
        private File file;

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public File getFile() {
            return file;
        }

        public void setFile(File file) {
            this.file = file;
        }
    }


}
