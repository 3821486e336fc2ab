/*
 * Configures Logback directly: logger levels, and console or rolling-file appenders attached to
 * chosen loggers, all in the LoggerContext behind SLF4J's factory. context() casts that factory,
 * so every method here throws ClassCastException if another backend is bound. configureAppenders
 * builds and starts one appender per requested type and attaches those same instances to every
 * given logger. printStatus reports Logback's own warnings or errors.
 */
package com.ds.apollo.er.crawler.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Logback specific part of LoggingHelper; only called once Logback is known to be the bound backend.
 */
final class LogbackHelper {
    /**
     * A rolled file is cut when it reaches this size, in addition to the rollover that the file
     * name pattern's date sets.
     */
    private static final String MAX_LOG_FILE_SIZE = "10MB";

    static void configureLoggerLevel(String loggerName, Level level) {
        // The level is mapped by name, so TRACE through ERROR go to their Logback namesakes.
        // getLogger creates the logger if it is missing.
        context().getLogger(loggerName).setLevel(ch.qos.logback.classic.Level.toLevel(level.name()));
    }

    /**
     * With resetOthers, every logger left out of the map, but the root, goes back to inheriting its
     * level; without, their levels stay as they are.
     */
    static void configureLoggersLevel(Map<String, Level> levelPerLogger, boolean resetOthers) {
        if (resetOthers) {
            for (final Logger logger : context().getLoggerList()) {
                if (!Logger.ROOT_LOGGER_NAME.equals(logger.getName()) && !levelPerLogger.containsKey(logger.getName())) {
                    // A null level makes the logger inherit from its nearest ancestor that has
                    // one. The root is skipped because Logback refuses a null root level.
                    logger.setLevel(null);
                }
            }
        }
        // Levels are set after the reset, so every logger in the map ends up at its given level.
        levelPerLogger.forEach(LogbackHelper::configureLoggerLevel);
    }

    /**
     * Attaches the named appenders to each logger in place of any appender of the same name, and
     * stops those loggers from passing their events on to their parents', so no line is written twice.
     */
    static void configureAppenders(Map<AppenderType, String> appenderNames, Path logDirPath, Set<String> loggerNames,
            String pattern, String logFileName, String logFileNamePattern) {
        final LoggerContext context = context();
        final List<Appender<ILoggingEvent>> appenders = new ArrayList<>();
        // Each map entry yields one appender, named by the entry's value; a map holding both types
        // gives one console and one rolling-file appender.
        appenderNames.forEach((type, name) -> {
            final OutputStreamAppender<ILoggingEvent> appender;
            if (type == AppenderType.ROLLING_FILE) {
                final RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
                // The active file is logFileName inside logDirPath, and rolled files follow
                // logFileNamePattern resolved in the same directory.
                fileAppender.setFile(logDirPath.resolve(logFileName).toString());
                final SizeAndTimeBasedRollingPolicy<ILoggingEvent> policy = new SizeAndTimeBasedRollingPolicy<>();
                policy.setContext(context);
                policy.setParent(fileAppender);
                policy.setFileNamePattern(logDirPath.resolve(logFileNamePattern).toString());
                policy.setMaxFileSize(FileSize.valueOf(MAX_LOG_FILE_SIZE));
                // Logback components do nothing until started, so the policy is started after its
                // context and parent are set, and the appender is started only once its encoder
                // has been.
                policy.start();
                fileAppender.setRollingPolicy(policy);
                appender = fileAppender;
            } else {
                appender = new ConsoleAppender<>();
            }
            final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(context);
            encoder.setPattern(pattern);
            encoder.start();
            appender.setContext(context);
            appender.setName(name);
            appender.setEncoder(encoder);
            appender.start();
            appenders.add(appender);
        });

        for (final String loggerName : loggerNames) {
            final Logger logger = context.getLogger(loggerName);
            for (final Appender<ILoggingEvent> appender : appenders) {
                // Replacing by name keeps repeated calls from stacking appenders: the appender
                // already attached under that name is detached and stopped before the new one is
                // added.
                final Appender<ILoggingEvent> previous = logger.getAppender(appender.getName());
                if (previous != null) {
                    logger.detachAppender(previous);
                    previous.stop();
                }
                logger.addAppender(appender);
            }
            logger.setAdditive(false);
        }
    }

    static void printStatus() {
        // Prints the context's status messages only if warnings or errors were recorded; otherwise
        // it prints nothing.
        StatusPrinter.printInCaseOfErrorsOrWarnings(context());
    }

    private static LoggerContext context() {
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    private LogbackHelper() {
    }
}
