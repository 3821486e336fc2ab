package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

/**
 * Kafka endpoint whose servers are those that the platform publishes for the tenant.
 */
public class CloudKafkaCrawlEndPointConfiguration extends KafkaCrawlEndPointConfiguration {
}
