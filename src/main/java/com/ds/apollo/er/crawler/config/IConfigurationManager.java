/*
 * Contract for getting and setting the crawler and logging configurations; each getter takes a
 * forceRefresh flag whose handling is left to implementations.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;

public interface IConfigurationManager {

    CrawlerConfiguration getCrawlerConfiguration(boolean forceRefresh);

    LoggingConfiguration getLoggingConfiguration(boolean forceRefresh);

    void setCrawlerConfiguration(CrawlerConfiguration crawlerConfiguration);

    void setLoggingConfiguration(LoggingConfiguration loggingConfiguration);
}
