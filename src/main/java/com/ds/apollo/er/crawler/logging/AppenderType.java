/*
 * Kinds of appender LogbackHelper builds: ROLLING_FILE gets a rolling file appender, and any other
 * kind gets a console appender.
 */
package com.ds.apollo.er.crawler.logging;

public enum AppenderType {
    CONSOLE,
    ROLLING_FILE
}
