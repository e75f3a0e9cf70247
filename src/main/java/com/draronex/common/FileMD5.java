/*
 * Computes MD5 digests of files and compares files byte by byte. getFileMD5 feeds 1024-byte reads
 * into MessageDigest and returns the raw digest. Both getMd5ByFile overloads map the file into
 * memory in chunks and turn the digest into uppercase hex through byteToChars and intToChart.
 * fileEqualsByte opens two files and hands both streams to fileEqualsInputStream. Failures print a
 * stack trace and return null, false or an empty string instead of throwing.
 */
package com.draronex.common;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileMD5 {

    public static byte[] getFileMD5(File file) {

        if(file == null) {
            return null;
        }

        // Directories and missing paths give null, the same as a null argument.
        if(!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // read may return fewer than 1024 bytes, so only len bytes go to the digest; -1 marks
            // end of file.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return digest.digest();
    }

    /**
     * 比较两个文件是否相同
     *
     * @param file1 第一个文件
     * @param file2 第二个文件
     * @return false 不同， true 相同
     */
    public static boolean fileEqualsByte(File file1, File file2) {
        try {
            // Passing true makes fileEqualsInputStream close both streams; a file that cannot be
            // opened gives false.
            return fileEqualsInputStream(new FileInputStream(file1),
                    new FileInputStream(file2), true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 比较两个文件是否相同
     *
     * @param in1     第一个文件输入流
     * @param in2     第二个文件输入流
     * @param isClose 是否关闭流
     * @return false 不同， true 相同
     */
    public static boolean fileEqualsInputStream(InputStream in1, InputStream in2, boolean isClose) {
        boolean resIsEquals = false;
        try {
            // Streams whose available() counts differ are reported as different without reading
            // any byte.
            if (in1.available() == in2.available()) {
                boolean resIsEqualsWhile = true;
                while (true) {
                    int re1;
                    // Bytes are compared one at a time: the first mismatch sets false, and end of
                    // in1 ends the loop with true, so in2 is read no further than in1.
                    if ((re1 = in1.read()) >= 0) {
                        if (re1 == in2.read())
                            continue;
                        resIsEqualsWhile = false;
                    }
                    break;
                }
                resIsEquals = resIsEqualsWhile;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // With isClose false the caller keeps both streams and must close them.
            if (isClose) {
                try {
                    in1.close();
                    in2.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return resIsEquals;
    }

    public static String getMd5ByFile(FileInputStream in) {
        StringBuffer b = new StringBuffer();
        try {
            FileChannel ch = in.getChannel();
            // Length comes from available(), and mapping starts at absolute channel offset 0
            // whatever the stream's current read position.
            long fileLen = in.available();
            // Each mapping covers at most 0x1f400000 bytes (500 MiB), so a 1,100 MiB file is
            // hashed as chunks of 500, 500 and 100 MiB in order.
            final long maxMapSize = 0x1f400000L;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long fileOffset = 0;
            while (fileOffset < fileLen) {
                long size = fileLen - fileOffset;
                if (maxMapSize <= size) {
                    size = maxMapSize;
                }
                MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, fileOffset, size);
                fileOffset += size;
                md5.update(byteBuffer);
            }
            // The 16 digest bytes become 32 hex characters; on any exception nothing is appended
            // and the result is "".
            byte[] bytes = md5.digest();
            int n = bytes.length;
            for (int i = 0; i < n; i++) {
                b.append(byteToChars(bytes[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The passed stream is closed here on success and failure alike, so callers must
                // not use it afterwards.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b.toString();
    }

    public static String getMd5ByFile(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("getMd5ByFile", e.getMessage());
            // An unopenable file gives "", the same value as a later hashing failure.
            return "";
        }
        StringBuffer b = new StringBuffer();
        try {
            FileChannel ch = in.getChannel();
            // Length comes from File.length() here, so a zero-length file skips the loop and
            // yields the MD5 of no bytes.
            long fileLen = file.length();
            final long maxMapSize = 0x1f400000L;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            long fileOffset = 0;
            while (fileOffset < fileLen) {
                long size = fileLen - fileOffset;
                if (maxMapSize <= size) {
                    size = maxMapSize;
                }
                MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, fileOffset, size);
                fileOffset += size;
                md5.update(byteBuffer);
            }
            byte[] bytes = md5.digest();
            int n = bytes.length;
            for (int i = 0; i < n; i++) {
                b.append(byteToChars(bytes[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return b.toString();
    }

    private static char[] byteToChars(byte b) {
        // Masking with 0xff undoes sign extension: byte -1 becomes 255, splitting into high 15 and
        // low 15, giving "FF"; 0x3A gives "3" and "A".
        int a = (int) b;
        a = a & 0x000000ff;
        int high = (a & 0xf0) >> 4;
        int low = a & 0x0f;

        char[] buffer = new char[2];
        buffer[0] = intToChart(high);
        buffer[1] = intToChart(low);
        return buffer;
    }

    private static char intToChart(int a) {
        // Values outside 0..15 map to a space.
        if (a < 0 || a > 15) return ' ';
        if (a < 10) return (char) ((int) '0' + a);
        else return (char) ((int) 'A' + (a - 10));
    }

}
