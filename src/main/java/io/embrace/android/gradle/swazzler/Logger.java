/*
 * Wraps a Gradle logger for one class and filters its messages by one level shared by every
 * instance. setEmbraceLogLevel maps a level name onto that shared level. Each debug, info, warn
 * and error call, with or without a throwable, goes through log, which drops what is below the
 * shared level and hands the rest to Gradle, where Gradle's own level still applies.
 */
package io.embrace.android.gradle.swazzler;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.logging.LogLevel;
import org.gradle.api.logging.Logging;

/**
 * Writes the plugin's messages through Gradle's logging. The gradle property embrace.logLevel
 * (debug, info, warn or error) drops every message below it; without it, Gradle's own log level
 * decides what is shown.
 *
 * @param <T> the class that logs.
 */
public final class Logger<T> {

    /**
     * Static and volatile so that one setting reaches every Logger on any thread; DEBUG keeps
     * everything until it is set.
     */
    private static volatile LogLevel embraceLogLevel = LogLevel.DEBUG;

    private final org.gradle.api.logging.Logger gradleLogger;

    private Logger(final Class<? extends T> clazz) {
        this.gradleLogger = Logging.getLogger(clazz);
    }

    public static <T> Logger<T> newLogger(final Class<? extends T> clazz) {
        return new Logger<>(clazz);
    }

    /**
     * A blank or unknown level keeps every message.
     */
    public static void setEmbraceLogLevel(final String logLevel) {
        LogLevel level = LogLevel.DEBUG;
        if (StringUtils.isNotBlank(logLevel)) {
            // Trimmed and lower-cased first, so " WARN " gives WARN, and "warning" is accepted as
            // well.
            switch (logLevel.trim().toLowerCase()) {
                case "info":
                    level = LogLevel.INFO;
                    break;
                case "warn":
                case "warning":
                    level = LogLevel.WARN;
                    break;
                case "error":
                    level = LogLevel.ERROR;
                    break;
                default:
                    level = LogLevel.DEBUG;
            }
        }
        embraceLogLevel = level;
    }

    public void debug(final String message) {
        log(LogLevel.DEBUG, message, null);
    }

    public void debug(final String message, final Throwable throwable) {
        log(LogLevel.DEBUG, message, throwable);
    }

    public void info(final String message) {
        log(LogLevel.INFO, message, null);
    }

    public void info(final String message, final Throwable throwable) {
        log(LogLevel.INFO, message, throwable);
    }

    public void warn(final String message) {
        log(LogLevel.WARN, message, null);
    }

    public void warn(final String message, final Throwable throwable) {
        log(LogLevel.WARN, message, throwable);
    }

    public void error(final String message) {
        log(LogLevel.ERROR, message, null);
    }

    public void error(final String message, final Throwable throwable) {
        log(LogLevel.ERROR, message, throwable);
    }

    private void log(final LogLevel level, final String message, final Throwable throwable) {
        // LogLevel constants compare in declaration order, with DEBUG before INFO, INFO before
        // WARN and WARN before ERROR; with the shared level at WARN, an info call returns here.
        if (level.compareTo(embraceLogLevel) < 0) {
            return;
        }
        // The throwable overload is used only when there is one, so Gradle is never handed a null
        // throwable.
        if (throwable != null) {
            gradleLogger.log(level, message, throwable);
        } else {
            gradleLogger.log(level, message);
        }
    }
}
