/*
 * Pairs a static method that takes two paths and a listener with a four-callback listener
 * interface.
 */
package com.draronex.utils;

public class ZipProgressUtil {


    public static void UnZipFile(final String zipFileString, final String outPathString, ZipListener listener) {

    }

    public interface ZipListener {
        void zipStart();
        void zipProgress(int progress);
        void zipSuccess();
        void zipFail();
    }
}
