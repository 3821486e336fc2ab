/*
 * Holds what a crawler needs to produce to Kafka: a producer id, server URLs, client properties
 * and a topic. All four are checked non-null in the constructor, and the id and topic must also be
 * non-empty.
 */
package com.ds.apollo.er.crawler.endpoint.kafka;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Produces what is crawled to a topic of Kafka servers, as the given producer, with the given client
 * properties.
 */
public class KafkaCrawlEndPoint implements ICrawlEndPoint {
    private final String producerId;
    private final List<String> serverUrls;
    private final Map<String, String> properties;
    private final String topic;

    /**
     * An empty server list or property map is accepted. Both are stored as passed, without
     * copying, so later changes by the caller show through the getters.
     */
    public KafkaCrawlEndPoint(String producerId, List<String> serverUrls, Map<String, String> properties, String topic) {
        this.producerId = Strings.requireNotNullOrEmpty(producerId, "producerId");
        this.serverUrls = Objects.requireNonNull(serverUrls, "serverUrls");
        this.properties = Objects.requireNonNull(properties, "properties");
        this.topic = Strings.requireNotNullOrEmpty(topic, "topic");
    }

    public String getProducerId() {
        return this.producerId;
    }

    public List<String> getServerUrls() {
        return this.serverUrls;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }
}
