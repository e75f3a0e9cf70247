package com.draronex.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns a throwable into loggable text.
 */
public class CrashUtils {

    /**
     * The full stack trace, causes included, as text.
     */
    public static String stackInfo(Throwable throwable) {
        if (throwable == null) {
            // Null gives empty text instead of an exception.
            return "";
        }
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace writes the "Caused by" chain as well.
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
