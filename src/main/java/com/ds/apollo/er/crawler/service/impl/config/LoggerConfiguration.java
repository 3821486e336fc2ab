/*
 * Names one logger and the LogLevel to set on it; the with methods set a field and return the same
 * instance so calls can be chained, as LoggingConfiguration.copy does.
 */
package com.ds.apollo.er.crawler.service.impl.config;

public class LoggerConfiguration {
    private String name;
    private LogLevel level;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LoggerConfiguration withName(String name) {
        this.name = name;
        return this;
    }

    public LogLevel getLevel() {
        return this.level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public LoggerConfiguration withLevel(LogLevel level) {
        this.level = level;
        return this;
    }
}
