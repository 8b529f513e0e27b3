/*
 * Logging helper that sends each message both to logcat and to a log4j logger. configureLogger
 * swaps that logger's appenders for a size-rolled file appender, so it must run before messages
 * can reach the file. The error-level methods also forward the message or exception to
 * ErrorReporter, using the application instance.
 */
package com.calbelio.decorationmate.app.util;

import android.os.Environment;
import android.util.Log;

import com.analytics.agent.ErrorReporter;
import com.calbelio.decorationmate.app.android.CalbeLioBusinessApplication;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;
import java.io.IOException;

/**
 * Writes every message both to logcat under the tag "CalbeLioBusiness" and to a rolling file on
 * external storage.
 */
public class AppLogger {

    /**
     * This logger is shared by every static method. Its fixed name, not the calling class, is what
     * fills the %c part of each file line.
     */
    private static Logger logger = Logger.getLogger("AppRequestUtils");

    public static void configureLogger() {
        // Each line carries the date, the padded level, the last two segments of the logger name,
        // the source line number and the message.
        PatternLayout layout = new PatternLayout("%d %-5p [%c{2}]-[%L] %m%n");

        RollingFileAppender appender;
        try {
            // The external storage path is resolved when this runs. If the file cannot be opened,
            // the IOException becomes a RuntimeException, so the caller cannot carry on without
            // the file appender.
            appender = new RollingFileAppender(layout, Environment.getExternalStorageDirectory() + File.separator + "CalbeLioBusiness" + File.separator + "logs" + File.separator + "app.txt");
        } catch (IOException e) {
            throw new RuntimeException("Exception configuring log system", e);
        }

        // The file rolls at 5 MB and keeps app.txt.1 to app.txt.5, so it uses roughly 30 MB at
        // most. Immediate flush writes each line to disk before the logging call returns.
        appender.setMaxBackupIndex(5);
        appender.setMaximumFileSize(1024 * 1024 * 5L);
        appender.setImmediateFlush(true);

        // Clearing the appenders first means repeated calls do not attach the file twice.
        logger.removeAllAppenders();
        logger.addAppender(appender);
    }

    public static void logInfo(String message) {
        Log.i("CalbeLioBusiness", message);
        logger.info(message);
    }

    public static void logWarn(String message) {
        Log.w("CalbeLioBusiness", message);
        logger.warn(message);
    }

    public static void logError(String message) {
        Log.e("CalbeLioBusiness", message);
        logger.error(message);
        // Reporter failures are printed and swallowed, so logging never throws from here. The call
        // relies on CalbeLioBusinessApplication.instance having been set.
        try {
            ErrorReporter.reportError(CalbeLioBusinessApplication.instance, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logException(String message, Exception e) {
        Log.e("CalbeLioBusiness", message, e);
        logger.error(message, e);
        try {
            ErrorReporter.reportException(CalbeLioBusinessApplication.instance, e);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
