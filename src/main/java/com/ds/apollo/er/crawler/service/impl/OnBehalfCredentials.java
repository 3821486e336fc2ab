package com.ds.apollo.er.crawler.service.impl;

/**
 * The service name and key that let the crawler log in to the passport on behalf of a service.
 */
class OnBehalfCredentials {
    private final String serviceName;
    private final String serviceSecKey;

    /**
     * The values are kept as the bus answered them, null included.
     */
    OnBehalfCredentials(String serviceName, String serviceSecKey) {
        this.serviceName = serviceName;
        this.serviceSecKey = serviceSecKey;
    }

    String getServiceName() {
        return this.serviceName;
    }

    String getServiceSecKey() {
        return this.serviceSecKey;
    }
}
