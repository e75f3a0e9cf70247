/*
 * Reports whether debug printing is on: a single lazily built instance checks once, at
 * construction, whether a marker file exists. Later changes to the file are not seen while the
 * instance lives.
 */
package com.draronex.utils;

import android.os.Build;
import android.os.Environment;

import com.draronex.ad10.MainApplication;

import java.io.File;

public class PrintLogUtils {

    private boolean isPrint = false;
    private static PrintLogUtils INSTANCE;

    private PrintLogUtils() {
        // Below API 23 the path is under the external storage root; from API 23 it is under the
        // app's own external files directory.
        String path = Build.VERSION.SDK_INT < 23 ? Environment.getExternalStorageDirectory().getPath() + File.separator + "Diagnosis" + File.separator + "AD10debug.txt" :
                MainApplication.getInstance().getExternalFilesDir(null) + File.separator + "Diagnosis" + File.separator + "AD10debug.txt";
        File file = new File(path);
        isPrint = file.exists();
    }

    public static PrintLogUtils getInstance() {
        synchronized (PrintLogUtils.class) {
            if (INSTANCE == null) {
                INSTANCE = new PrintLogUtils();
            }
        }
        return INSTANCE;
    }

    public boolean isPrint() {
        return isPrint;
    }
}
