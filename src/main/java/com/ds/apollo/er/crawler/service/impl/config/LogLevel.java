package com.ds.apollo.er.crawler.service.impl.config;

/**
 * The levels of org.slf4j.event.Level, by the same names.
 */
public enum LogLevel {
    /**
     * Declared from most to least severe; the names must stay those of slf4j.
     */
    ERROR,
    WARN,
    INFO,
    DEBUG,
    TRACE
}
