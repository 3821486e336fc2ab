/*
 * Bean of Kafka settings: server URLs, topic and key-value properties, with unchecked getters and
 * setters. Unlike KafkaCrawlEndPoint, it accepts a null server list or an empty topic; the cloud
 * subclass inherits all three fields.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

import java.util.List;

/**
 * Crawled data is produced to a Kafka topic of the given servers.
 */
public class KafkaCrawlEndPointConfiguration extends CrawlEndPointConfiguration {
    private List<String> serverUrls;
    private String topic;
    private List<Property> properties;

    public List<String> getServerUrls() {
        return this.serverUrls;
    }

    public void setServerUrls(List<String> serverUrls) {
        this.serverUrls = serverUrls;
    }

    public String getTopic() {
        return this.topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public List<Property> getProperties() {
        return this.properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
