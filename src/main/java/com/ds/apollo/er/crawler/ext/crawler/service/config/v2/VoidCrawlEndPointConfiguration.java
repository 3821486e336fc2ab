package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

/**
 * Crawled data is dropped.
 */
public class VoidCrawlEndPointConfiguration extends CrawlEndPointConfiguration {
}
