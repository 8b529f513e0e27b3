/*
 * Stand-in for the logging library behind AppLogger, which can't be had here: a log4j-1.x-like
 * named logger that hands each message to its rolling file writers. With no writer added the
 * messages go nowhere (logcat gets them from AppLogger itself).
 */
package org.logging.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<String, Logger>();

    private final String name;
    private final List<RollingFileWriter> appenders = new CopyOnWriteArrayList<RollingFileWriter>();

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(String name) {
        Logger logger = LOGGERS.get(name);
        if (logger == null) {
            synchronized (LOGGERS) {
                logger = LOGGERS.get(name);
                if (logger == null) {
                    logger = new Logger(name);
                    LOGGERS.put(name, logger);
                }
            }
        }
        return logger;
    }

    public void addAppender(RollingFileWriter appender) {
        appenders.add(appender);
    }

    public void removeAllAppenders() {
        for (RollingFileWriter appender : appenders) {
            appender.close();
        }
        appenders.clear();
    }

    public void info(String message) {
        log("INFO", message, null);
    }

    public void warn(String message) {
        log("WARN", message, null);
    }

    public void error(String message) {
        log("ERROR", message, null);
    }

    public void errorWithCause(String message, Throwable cause) {
        log("ERROR", message, cause);
    }

    private void log(String level, String message, Throwable cause) {
        if (appenders.isEmpty()) {
            return;
        }
        StackTraceElement caller = null;
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Logger.class.getName())) {
                caller = element;
                break;
            }
        }
        for (RollingFileWriter appender : appenders) {
            appender.append(name, level, message, cause, caller);
        }
    }
}
