/*
 * Static wrappers around Android's Log that write every message under the tag "BenchMap", prefixed
 * with "tag::function: ". debug and verbose write only while debugEnabled is set, while error,
 * info and warn always write. enter and exit do nothing.
 */
package com.sylevel.bmmaps.classes;

import android.util.Log;

public class Logger {

    /**
     * Starts false. It changes only through this public field, setDebugEnabled, or initLogger,
     * which sets it back to false.
     */
    public static boolean debugEnabled;

    public static void debug(String tag, String functionName, String message) {
        if (debugEnabled) {
            String s = formatMessage(tag + "::" + functionName, message);
            Log.d("BenchMap", s);
        }
    }

    public static void enter(String tag, String methodName) {
        // method entry is not logged
    }

    public static void error(String tag, String functionName, String message) {
        String s = formatMessage(tag + "::" + functionName, message);
        Log.e("BenchMap", s);
    }

    /**
     * The cause chain goes after a blank line, below the message.
     */
    public static void errorWithCause(String tag, String functionName, String message, Throwable cause) {
        String s = formatMessage(tag +"::" + functionName, message + "\n\n" + describeThrowable(cause));
        Log.e("BenchMap", s);
    }

    public static void exit(String tag, String methodName) {
        // method exit is not logged
    }

    public static void info(String tag, String functionName, String message) {
        String s = formatMessage(tag + "::" + functionName, message);
        Log.i("BenchMap", s);
    }

    public static void verbose(String tag, String functionName, String message) {
        if (debugEnabled) {
            String s = formatMessage(tag + "::" + functionName, message);
            Log.v("BenchMap", s);
        }
    }

    public static void warn(String tag, String functionName, String message) {
        String s = formatMessage(tag + "::" + functionName, message);
        Log.w("BenchMap", s);
    }

    public static void warnWithCause(String tag, String functionName, String message, Throwable cause) {
        String s = formatMessage(tag +"::" + functionName, message + "\n\n" + describeThrowable(cause));
        Log.w("BenchMap", s);
    }

    /**
     * For example, source "GPXReader::ReadFile()" with message "Reading" gives
     * "GPXReader::ReadFile(): Reading". Callers in this class always pass at least "::", so the
     * prefix is always added.
     */
    private static String formatMessage(String source, String message) {
        String s = "";
        if (source != null && !source.isEmpty()) {
            s = source + ": ";
        }
        s += message;
        return s;
    }

    public static void setDebugEnabled(boolean enabled) {
        Logger.debugEnabled = enabled;
        Log.v("BenchMap", "Setting debug level: " + Logger.debugEnabled);
    }

    /**
     * Writes one line per throwable in the cause chain, in the form "message [class name]". For
     * example, an IOException caused by an EOFException gives two lines. cause must not be null.
     */
    private static String describeThrowable(Throwable cause) {
        StringBuilder builder = new StringBuilder();
        Throwable error = cause;

        builder.append(error.getMessage() + " [" + error.getClass().toString() + "]");
        error = cause.getCause();
        while (error != null) {
            builder.append("\n" + error.getMessage() + " [" + error.getClass().toString() + "]");
            error = error.getCause();
        }

        return builder.toString();
    }

    public static void initLogger() {
        Logger.debugEnabled = false;
        Log.v("BenchMap", "Logger initialized. Debug: " + Logger.debugEnabled);
    }
}
