/*
 * Holds the endpoint configuration of a crawl; Validator.CrawlConfigurationValidator reports an
 * error when that configuration is null.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

public class CrawlConfiguration {
    private CrawlEndPointConfiguration crawlEndPointConfiguration;

    public CrawlEndPointConfiguration getCrawlEndPointConfiguration() {
        return this.crawlEndPointConfiguration;
    }

    public void setCrawlEndPointConfiguration(CrawlEndPointConfiguration crawlEndPointConfiguration) {
        this.crawlEndPointConfiguration = crawlEndPointConfiguration;
    }
}
