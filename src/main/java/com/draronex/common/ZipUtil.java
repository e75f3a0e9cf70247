package com.draronex.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive.
 */
public class ZipUtil {

    /**
     * Zips the files into zipPath (replacing it). A folder is stored with its contents under its
     * own name; an entry name that is already in the archive is left out.
     */
    public static void zipFile(List<File> files, String zipPath) throws Exception {
        File zip = new File(zipPath);
        File parent = zip.getParentFile();
        // FileOutputStream cannot create the zip in a missing folder.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // ZipOutputStream throws ZipException on a duplicate entry name, so repeats are skipped
        // instead; the first file with a name wins.
        Set<String> names = new HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                addEntry(out, file, "", names);
            }
        }
    }

    private static void addEntry(ZipOutputStream out, File file, String base, Set<String> names) throws Exception {
        // Example: folder logs holding a.txt and sub/b.txt gives the entries logs/a.txt and
        // logs/sub/b.txt; an empty folder adds nothing.
        String name = base + file.getName();
        if (file.isDirectory()) {
            // null when the folder cannot be read; it is then left out.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addEntry(out, child, name + "/", names);
                }
            }
            return;
        }
        if (!file.isFile() || !names.add(name)) {
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        out.closeEntry();
    }
}
