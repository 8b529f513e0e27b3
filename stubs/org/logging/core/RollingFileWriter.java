/*
 * Stand-in for the logging library behind AppLogger, which can't be had here: a log4j-1.x-like
 * rolling file appender. Appends formatted lines to a file; when the file passes the maximum size
 * it becomes file.1 (file.1 becomes file.2 ... up to the maximum backup index, the oldest is
 * dropped) and a new file is started.
 */
package org.logging.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class RollingFileWriter {
    private final LogPattern layout;
    private final File file;
    private int maxBackupIndex = 1;
    private long maxFileSize = 10 * 1024 * 1024L;
    private boolean immediateFlush = true;
    private Writer writer;
    private long size;

    public RollingFileWriter(LogPattern layout, String fileName) throws IOException {
        this.layout = layout;
        this.file = new File(fileName);
        open();
    }

    public void setMaxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setImmediateFlush(boolean immediateFlush) {
        this.immediateFlush = immediateFlush;
    }

    private void open() throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        size = file.length();
    }

    synchronized void append(String loggerName, String level, String message, Throwable cause,
            StackTraceElement caller) {
        StringBuilder text = new StringBuilder(layout.format(loggerName, level, message, caller));
        if (cause != null) {
            java.io.StringWriter trace = new java.io.StringWriter();
            cause.printStackTrace(new java.io.PrintWriter(trace));
            text.append(trace);
        }
        try {
            byte[] bytes = text.toString().getBytes("UTF-8");
            writer.write(text.toString());
            size += bytes.length;
            if (immediateFlush) {
                writer.flush();
            }
            if (size >= maxFileSize) {
                rollOver();
            }
        } catch (IOException e) {
            System.err.println("log write failed: " + e);
        }
    }

    private void rollOver() throws IOException {
        writer.close();
        if (maxBackupIndex > 0) {
            File oldest = new File(file.getPath() + "." + maxBackupIndex);
            if (oldest.exists()) {
                oldest.delete();
            }
            for (int i = maxBackupIndex - 1; i >= 1; i--) {
                File from = new File(file.getPath() + "." + i);
                if (from.exists()) {
                    from.renameTo(new File(file.getPath() + "." + (i + 1)));
                }
            }
            file.renameTo(new File(file.getPath() + ".1"));
        } else {
            file.delete();
        }
        open();
    }

    synchronized void close() {
        try {
            writer.close();
        } catch (IOException e) {
            System.err.println("log close failed: " + e);
        }
    }
}
