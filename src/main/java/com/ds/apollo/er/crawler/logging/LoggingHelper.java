/*
 * Applies log levels to the SLF4J backend at runtime, and for configureLoggers also appenders and
 * file naming, but only when that backend is Logback. With any other backend, each public method
 * logs the logger factory class name at info level and changes nothing. Every public method first
 * calls isUsingLogbackBackend and then passes the work to LogbackHelper, so the Logback-specific
 * calls stay in that one class. The class keeps no state of its own and cannot be instantiated.
 */
package com.ds.apollo.er.crawler.logging;

import com.ds.apollo.er.crawler.ERCrawlerConstants;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class LoggingHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingHelper.class);
    /**
     * Kept as a string and loaded reflectively, so this class still loads and runs when Logback is
     * not on the classpath.
     */
    private static final String LOGBACK_CONTEXT = "ch.qos.logback.classic.LoggerContext";

    public static void configureRootLogLevel(final Level level) {
        if (isUsingLogbackBackend()) {
            LogbackHelper.configureLoggerLevel(Logger.ROOT_LOGGER_NAME, level);
        } else {
            LOGGER.info(
                    "Skip root log level configuration, backend not supported [loggerFactoryClassStr='{}']",
                    LoggerFactory.getILoggerFactory().getClass().getName());
        }
    }

    public static void configureLoggersLevel(final Map<String, Level> levelPerLogger) {
        // This check runs before the backend test, so a null map fails even when no configuration
        // would be applied.
        Objects.requireNonNull(levelPerLogger, "levelPerLogger");
        if (isUsingLogbackBackend()) {
            LOGGER.debug("Configure logback loggers level...");
            LogbackHelper.configureLoggersLevel(levelPerLogger, false);
        } else {
            LOGGER.info(
                    "Skip loggers level configuration, backend not supported [loggerFactoryClassStr='{}']",
                    LoggerFactory.getILoggerFactory().getClass().getName());
        }
    }

    public static void configureLoggers(final Path logDirPath,
            final Map<String, Level> levelPerLogger,
            final EnumSet<ERCrawlerConstants.Logging.Appender> appenders,
            final boolean legacyNames) {
        Objects.requireNonNull(logDirPath, "logDirPath");
        Objects.requireNonNull(levelPerLogger, "levelPerLogger");
        Objects.requireNonNull(appenders, "appenders");
        if (isUsingLogbackBackend()) {
            LOGGER.debug("Configure logback loggers...");
            LogbackHelper.configureLoggersLevel(levelPerLogger, false);
            final String logFileName;
            final String logFilePattern;

            // Each pair names the active file and its rolled archives. %d{yyyy-MM-dd} starts a new
            // file each day, %i numbers the files within one day, and the .gz suffix makes Logback
            // compress each rolled file.
            if (legacyNames) {
                logFileName = "log.log";
                logFilePattern = "log_%d{yyyy-MM-dd}_%i.log.gz";
            }
            else {
                logFileName = "er-crawler-service.log";
                logFilePattern = "er-crawler-service_%d{yyyy-MM-dd}_%i.log.gz";
            }

            // Maps each requested appender to LogbackHelper's AppenderType key, with the
            // appender's own name as the value. An empty set gives an empty map, and enum values
            // other than CONSOLE and ROLLING_FILE are ignored.
            final Map<AppenderType, String> appenderTypes = new HashMap<>();
            for (final ERCrawlerConstants.Logging.Appender appender : appenders) {
                switch (appender) {
                    case CONSOLE: {
                        appenderTypes.put(AppenderType.CONSOLE, appender.getName());
                        break;
                    }
                    case ROLLING_FILE: {
                        appenderTypes.put(AppenderType.ROLLING_FILE, appender.getName());
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            // The appenders are attached to the loggers named by the keys of levelPerLogger. In
            // the pattern, each %replace wraps an MDC value in brackets and then deletes the pair
            // when it is empty. So with jobId set to 42 and no tenant, the prefix ends in [42]
            // rather than [42][].
            LogbackHelper.configureAppenders(appenderTypes, logDirPath,
                    levelPerLogger.keySet(),
                    // add MDC values to pattern
                    "[%date][%-5level][%thread][%logger{1}]%replace([%X{jobId}]){'\\[\\]', ''}%replace([%X{tenant}]){'\\[\\]', ''} %msg%n",
                    logFileName, logFilePattern);
            LogbackHelper.printStatus();
        } else {
            LOGGER.info(
                    "Skip loggers configuration, backend not supported [loggerFactoryClassStr='{}']",
                    LoggerFactory.getILoggerFactory().getClass().getName());
        }
    }

    /**
     * Returns false when the LoggerContext class cannot be loaded. Otherwise it returns true only
     * if the factory SLF4J is actually bound to is an instance of that class, so having Logback on
     * the classpath is not enough.
     */
    private static final boolean isUsingLogbackBackend() {
        Class<?> loggerContextClass;
        try {
            loggerContextClass = Class.forName(LOGBACK_CONTEXT);
        } catch (final ClassNotFoundException e) {
            return false;
        }
        return loggerContextClass.isInstance(LoggerFactory.getILoggerFactory());
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private LoggingHelper() {
    }
}
