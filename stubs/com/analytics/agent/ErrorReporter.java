/*
 * Stand-in for the crash/error reporting SDK, which can't be had here: each report is appended
 * as one line, tagged with the current session number, to error_reports.txt in the app's files
 * directory (with no context it goes to stderr). reset() starts a new session.
 */
package com.analytics.agent;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorReporter {
    private static int session = 1;

    public static void reportError(Context context, String message) {
        record(context, "ERROR " + message);
    }

    public static void reportException(Context context, Throwable e) {
        StringBuilder text = new StringBuilder("EXCEPTION ").append(e);
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length > 0) {
            text.append(" at ").append(trace[0]);
        }
        record(context, text.toString());
    }

    public static synchronized void reset() {
        session++;
    }

    private static synchronized void record(Context context, String text) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())
                + " [session " + session + "] " + text.replace('\n', ' ');
        if (context == null) {
            System.err.println(line);
            return;
        }
        File file = new File(context.getFilesDir(), "error_reports.txt");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(line);
            writer.write('\n');
        } catch (IOException ignored) {
            // reporting must never fail the caller
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
