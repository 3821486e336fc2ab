/*
 * Holds the list of per-logger settings that Validator's LoggingConfigurationValidator checks.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import java.util.ArrayList;
import java.util.List;

public class LoggingConfiguration {
    private List<LoggerConfiguration> loggers;

    public List<LoggerConfiguration> getLoggers() {
        return this.loggers;
    }

    public void setLoggers(List<LoggerConfiguration> loggers) {
        this.loggers = loggers;
    }

    public LoggingConfiguration withLoggers(List<LoggerConfiguration> loggers) {
        this.loggers = loggers;
        return this;
    }

    /**
     * Copies the list and each logger in it.
     */
    public LoggingConfiguration copy() {
        final LoggingConfiguration copy = new LoggingConfiguration();
        // A null list stays null in the copy instead of becoming empty. Each logger is rebuilt
        // through the with methods, so changing a logger in the copy leaves the original
        // untouched. A null entry in the list makes this loop throw NullPointerException at
        // getName.
        if (this.loggers != null) {
            final List<LoggerConfiguration> loggersCopy = new ArrayList<>();
            for (final LoggerConfiguration logger : this.loggers) {
                loggersCopy.add(new LoggerConfiguration().withName(logger.getName()).withLevel(logger.getLevel()));
            }
            copy.loggers = loggersCopy;
        }
        return copy;
    }
}
