package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

/**
 * Where crawled data goes; each kind of endpoint has its own subclass.
 */
public abstract class CrawlEndPointConfiguration {
}
