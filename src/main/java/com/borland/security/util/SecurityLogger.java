/*
 * Forwards the security service's messages to a java.util.logging logger looked up by name, so
 * loggers made with the same name share handlers and level settings. Each public method picks a
 * Level and passes a LogRecord through log, and isLoggingAllowed answers with the same level
 * mapping.
 */
package com.borland.security.util;

import com.inprise.vbroker.util.VBLogLevel;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Hands the security service's log lines on to <code>java.util.logging</code>.
 */
public class SecurityLogger {

    private final Logger _logger;

    public SecurityLogger(String name) {
        _logger = Logger.getLogger(name);
    }

    public boolean isLoggingAllowed(int level) {
        // For example, VBLogLevel.DEBUG (4) has no case of its own in toLevel, so it is checked as
        // FINE.
        return _logger.isLoggable(toLevel(level));
    }

    public void info(String source, String message) {
        log(Level.INFO, source, message, null, null);
    }

    public void warning(String source, String message) {
        log(Level.WARNING, source, message, null, null);
    }

    /**
     * This overload sets no source class on the record.
     */
    public void debug(String message) {
        log(Level.FINE, null, message, null, null);
    }

    public void debug(String source, Throwable t) {
        log(Level.FINE, source, t.toString(), null, t);
    }

    public void err(String source, String message) {
        log(Level.SEVERE, source, message, null, null);
    }

    public void err(String source, String message, Object[] params, Throwable t) {
        log(Level.SEVERE, source, message, params, t);
    }

    private void log(Level level, String source, String message, Object[] params, Throwable t) {
        // The message is stored unformatted with its parameters attached, so formatting is left to
        // the handler or formatter that publishes the record.
        LogRecord record = new LogRecord(level, message);
        record.setSourceClassName(source);
        record.setParameters(params);
        record.setThrown(t);
        _logger.log(record);
    }

    /**
     * ERR maps to SEVERE, WARN to WARNING and INFO to INFO; every other value, DEBUG included,
     * maps to FINE.
     */
    private static Level toLevel(int level) {
        switch (level) {
            case VBLogLevel.ERR:
                return Level.SEVERE;
            case VBLogLevel.WARN:
                return Level.WARNING;
            case VBLogLevel.INFO:
                return Level.INFO;
            default:
                return Level.FINE;
        }
    }
}
