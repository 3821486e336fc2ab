/*
 * Bean for sending crawled data to an index unit: the server URL as a string, the index unit name,
 * and key-value properties. No setter checks its value, so null or malformed values are kept as
 * set; the cloud subclass inherits all three fields.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

import java.util.List;

/**
 * Crawled data is sent to an index unit of a Data Factory server.
 */
public class DFSCrawlEndPointConfiguration extends CrawlEndPointConfiguration {
    private String serverUrl;
    private String indexUnitName;
    private List<Property> properties;

    public String getServerUrl() {
        return this.serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getIndexUnitName() {
        return this.indexUnitName;
    }

    public void setIndexUnitName(String indexUnitName) {
        this.indexUnitName = indexUnitName;
    }

    public List<Property> getProperties() {
        return this.properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }
}
