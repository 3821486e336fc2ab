package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

/**
 * Data Factory endpoint whose server is the cloud tenant's, as the supplemental configuration names it.
 */
public class CloudDFSCrawlEndPointConfiguration extends DFSCrawlEndPointConfiguration {
}
