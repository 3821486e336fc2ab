/*
 * Builds a default logging configuration that lists four named crawler loggers: bus messages,
 * crawler and passport at INFO, and Kafka at WARN.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.service.impl.config.LogLevel;
import com.ds.apollo.er.crawler.service.impl.config.LoggerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;

import java.util.ArrayList;
import java.util.List;

public class LoggingConfigurations {

    
    /**
     * Each call creates a new configuration and a new logger list, so callers can modify the
     * result without affecting later calls.
     */
    public static final LoggingConfiguration newDefaultLoggingConfiguration() {
        final LoggingConfiguration lc = new LoggingConfiguration();
        
        final List<LoggerConfiguration> loggers = new ArrayList<>();
        loggers.add(new LoggerConfiguration().withName(ERCrawlerConstants.Logging.Logger.BUS_MESSAGE.getName()).withLevel(LogLevel.INFO));
        loggers.add(new LoggerConfiguration().withName(ERCrawlerConstants.Logging.Logger.CRAWLER.getName()).withLevel(LogLevel.INFO));
        loggers.add(new LoggerConfiguration().withName(ERCrawlerConstants.Logging.Logger.KAFKA.getName()).withLevel(LogLevel.WARN));
        loggers.add(new LoggerConfiguration().withName(ERCrawlerConstants.Logging.Logger.DS_PASSPORT.getName()).withLevel(LogLevel.INFO));
        
        // Only these four loggers are given levels here. The order of the list follows the order
        // in which the loggers were added.
        lc.withLoggers(loggers);
        
        return lc;
    }

    
    
    //----------------------------- private -------------------------------------
    
    private LoggingConfigurations() {
        // should not be instantiated
    }
    
}
