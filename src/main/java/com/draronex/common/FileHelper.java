package com.draronex.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * File helpers: the app's writable directory, copying bundled assets into it, and lookups of
 * downloaded files.
 */
public class FileHelper {
    private final Context mContext;
    private final String mWritablePath;

    public FileHelper(Context context) {
        mContext = context;
        mWritablePath = context.getFilesDir().getAbsolutePath();
    }

    public String getmWritablePath() {
        return mWritablePath;
    }

    /**
     * Copies the asset into the writable directory, overwriting an older copy, and returns the
     * path of the copy. When the asset cannot be read the returned path does not exist.
     */
    public String copyDataFile(String assetName) {
        // An asset name with folders, e.g. "db/x.db", maps to the same relative path, whose parent
        // folder must already exist.
        File outFile = new File(mWritablePath, assetName);
        File tmpFile = new File(mWritablePath, assetName + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = mContext.getAssets().open(assetName);
            out = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.close();
            out = null;
            // The copy is written aside first, so a failed copy never leaves a truncated file.
            if (outFile.exists()) {
                outFile.delete();
            }
            tmpFile.renameTo(outFile);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the partial copy is removed and any older outFile stays in place.
            tmpFile.delete();
        } finally {
            closeQuietly(in);
            // After a successful close, out is null, so it is not closed twice.
            closeQuietly(out);
        }
        return outFile.getAbsolutePath();
    }

    /**
     * Last path segment of the url, without query or fragment:
     * "https://host/a/b/file.bin?x=1" gives "file.bin".
     */
    public static String getUrlFileNameEx(String url) {
        if (url == null) {
            return "";
        }
        String name = url;
        // The query is cut first, then the fragment: "x/file.bin#top" gives "file.bin".
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        // A url ending in '/' gives "", and one without '/' is returned whole.
        cut = name.lastIndexOf('/');
        if (cut >= 0) {
            name = name.substring(cut + 1);
        }
        return name;
    }

    /**
     * MD5 of the file as upper-case hex, or "" when it cannot be read.
     */
    public static String getFileMD5(String path) {
        File file = new File(path);
        // A missing path or a directory gives "" without reading anything.
        if (!file.isFile()) {
            return "";
        }
        return FileMD5.getMd5ByFile(file);
    }

    /**
     * Searches dir for the first file or folder whose name contains fragment. The entries of a
     * folder are checked before its subfolders are entered, so the shallowest match wins.
     *
     * @return the path found, or null
     */
    public static String queryFile2(String dir, String fragment) {
        if (dir == null || fragment == null) {
            return null;
        }
        // listFiles returns null when dir is missing, not a folder, or unreadable.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        // File sorts by pathname, so the search order is repeatable.
        Arrays.sort(files);
        for (File f : files) {
            if (f.getName().contains(fragment)) {
                return f.getAbsolutePath();
            }
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // Each subfolder is searched fully before the next one. A deep match in an earlier
                // folder therefore beats a shallower one in a later folder.
                String found = queryFile2(f.getAbsolutePath(), fragment);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
