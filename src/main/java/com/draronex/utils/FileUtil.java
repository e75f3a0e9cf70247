package com.draronex.utils;

import android.graphics.Bitmap;

import com.draronex.ad10.MainApplication;
import com.draronex.common.FileMD5;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * File helpers over the app's private files directory.
 */
public class FileUtil {

    private static FileUtil instance;

    private FileUtil() {
    }

    /**
     * Synchronized, so two threads cannot create two instances.
     */
    public static synchronized FileUtil getInstance() {
        if (instance == null) {
            instance = new FileUtil();
        }
        return instance;
    }

    /**
     * Folder the diagnosis packages are downloaded to (files/diagnosis); created when missing.
     * SettingMassage "clearCache" deletes this folder.
     */
    public String getDiagnosisPackagePath() {
        // files/ is app-private and needs no storage permission; the folder is created again on
        // each call if it was deleted.
        return makeDir(MainApplication.getInstance().getFilesDir() + File.separator + "diagnosis");
    }

    /**
     * Folder holding mac.txt, the adapter address the page chose (files/mac); created when missing.
     */
    public String getMacPath() {
        return makeDir(MainApplication.getInstance().getFilesDir() + File.separator + "mac");
    }

    private String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Reads a UTF-8 text file line by line and joins the lines without line breaks; a missing or
     * unreadable file gives "".
     */
    public String readLocalJson(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            // A folder or a missing path gives "" without an exception.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks: a file holding {, "a":1 and } on three lines reads
                // as {"a":1}.
                sb.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }

    /**
     * Writes text to path as UTF-8, replacing any earlier content; parent folders are created.
     */
    public void saveFile(String text, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
            // A null text leaves an empty file.
            writer.write(text == null ? "" : text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-case hex MD5 of the file, "" when it cannot be read.
     */
    public String getFileMD5(File file) {
        return FileMD5.getMd5ByFile(file);
    }

    /**
     * Deletes everything under path and, with deleteSelf, path itself. True when nothing that
     * should be gone is left (also when path does not exist).
     */
    public boolean deleteAllFile(String path, boolean deleteSelf) {
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Subfolders are emptied first, since delete fails on a folder that still has
                // content.
                if (child.isDirectory()) {
                    // &= always evaluates its right side, so deletion goes on after a failure and
                    // the result still reports it.
                    ok &= deleteAllFile(child.getAbsolutePath(), true);
                } else {
                    ok &= child.delete();
                }
            }
        }
        if (deleteSelf) {
            // Last, because the folder can only be deleted once it is empty.
            ok &= file.delete();
        }
        return ok;
    }

    /**
     * Saves the bitmap as a JPEG at path; parent folders are created.
     */
    public void saveCapturePictrue(String path, Bitmap bitmap) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the most detail; JPEG has no alpha, so transparency is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the files directly in dir; folders and their content stay.
     */
    public static void deleteFilesInDir(String dir) {
        deleteFilesInDir(dir, false);
    }

    /**
     * Deletes the files in dir and, with alsoSubdirs, the files in every folder below it. The
     * folders themselves stay, so the loggers writing into them keep their paths.
     */
    public static void deleteFilesInDir(String dir, boolean alsoSubdirs) {
        // null for a missing path or a plain file; nothing is deleted then.
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            } else if (alsoSubdirs && file.isDirectory()) {
                deleteFilesInDir(file.getAbsolutePath(), true);
            }
        }
    }
}
