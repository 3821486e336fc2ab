/*
 * Checks an endpoint configuration by its concrete type and throws at the first problem, either
 * IllegalArgumentException or whatever Strings.requireNotNullOrEmpty throws. It returns normally
 * when every check passes, and a configuration of any other type, or null, passes with no checks.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudKafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.DFSCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.KafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

/**
 * Refuses the endpoint configurations that CrawlEndPointFactory can't build an endpoint from.
 */
class CrawlEndPointConfigurationValidator {
    private final ICrawlerEnvironment crawlerEnvironment;

    CrawlEndPointConfigurationValidator(ICrawlerEnvironment crawlerEnvironment) {
        this.crawlerEnvironment = Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");
    }

    void assertCrawlEndPointConfiguration(CrawlEndPointConfiguration config) {
        // Cloud Kafka is tested first and reads its topic through the Kafka type. It is asked for
        // a cloud environment instead of server URLs.
        if (config instanceof CloudKafkaCrawlEndPointConfiguration) {
            // The environment check comes before the topic check, so outside a cloud environment
            // the error names the environment even when the topic is also missing.
            if (!this.crawlerEnvironment.isCloudEnvironment()) {
                throw new IllegalArgumentException("Cloud Kafka crawl endpoint requires a cloud environment");
            }
            Strings.requireNotNullOrEmpty(((KafkaCrawlEndPointConfiguration) config).getTopic(), "topic");
        } else if (config instanceof KafkaCrawlEndPointConfiguration) {
            final KafkaCrawlEndPointConfiguration kafkaConfig = (KafkaCrawlEndPointConfiguration) config;
            // Both null and an empty value for the server URLs are refused.
            if (kafkaConfig.getServerUrls() == null || kafkaConfig.getServerUrls().isEmpty()) {
                throw new IllegalArgumentException("Kafka crawl endpoint requires server URLs");
            }
            Strings.requireNotNullOrEmpty(kafkaConfig.getTopic(), "topic");
        } else if (config instanceof DFSCrawlEndPointConfiguration) {
            Strings.requireNotNullOrEmpty(((DFSCrawlEndPointConfiguration) config).getIndexUnitName(), "indexUnitName");
        }
    }
}
