/*
 * Stand-in for the logging library behind AppLogger, which can't be had here: a log4j-1.x-like
 * pattern layout. Understands %d (date, or %d{format}), %p (level), %c / %c{n} (logger name, last
 * n parts), %L (line of the logging call), %C (its class), %M (its method), %t (thread), %m
 * (message), %n (line break) and %%, each with an optional width such as %-5p.
 */
package org.logging.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogPattern {
    private final String pattern;

    public LogPattern(String pattern) {
        this.pattern = pattern;
    }

    String format(String loggerName, String level, String message, StackTraceElement caller) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i++);
            if (c != '%' || i >= pattern.length()) {
                out.append(c);
                continue;
            }
            boolean left = false;
            if (pattern.charAt(i) == '-') {
                left = true;
                i++;
            }
            int width = 0;
            while (i < pattern.length() && Character.isDigit(pattern.charAt(i))) {
                width = width * 10 + (pattern.charAt(i++) - '0');
            }
            if (i >= pattern.length()) {
                break;
            }
            char conv = pattern.charAt(i++);
            String option = null;
            if (i < pattern.length() && pattern.charAt(i) == '{') {
                int end = pattern.indexOf('}', i);
                if (end > i) {
                    option = pattern.substring(i + 1, end);
                    i = end + 1;
                }
            }
            String value;
            switch (conv) {
                case 'd':
                    value = new SimpleDateFormat(option != null ? option : "yyyy-MM-dd HH:mm:ss,SSS").format(new Date());
                    break;
                case 'p':
                    value = level;
                    break;
                case 'c':
                    value = lastParts(loggerName, option);
                    break;
                case 'C':
                    value = caller != null ? lastParts(caller.getClassName(), option) : "?";
                    break;
                case 'M':
                    value = caller != null ? caller.getMethodName() : "?";
                    break;
                case 'L':
                    value = caller != null ? String.valueOf(caller.getLineNumber()) : "?";
                    break;
                case 't':
                    value = Thread.currentThread().getName();
                    break;
                case 'm':
                    value = String.valueOf(message);
                    break;
                case 'n':
                    value = System.getProperty("line.separator", "\n");
                    break;
                case '%':
                    value = "%";
                    break;
                default:
                    value = "%" + conv;
            }
            if (value.length() < width) {
                StringBuilder pad = new StringBuilder();
                for (int k = value.length(); k < width; k++) {
                    pad.append(' ');
                }
                value = left ? value + pad : pad + value;
            }
            out.append(value);
        }
        return out.toString();
    }

    private static String lastParts(String name, String option) {
        if (option == null) {
            return name;
        }
        int n;
        try {
            n = Integer.parseInt(option.trim());
        } catch (NumberFormatException e) {
            return name;
        }
        int pos = name.length();
        for (int k = 0; k < n; k++) {
            pos = name.lastIndexOf('.', pos - 1);
            if (pos < 0) {
                return name;
            }
        }
        return name.substring(pos + 1);
    }
}
