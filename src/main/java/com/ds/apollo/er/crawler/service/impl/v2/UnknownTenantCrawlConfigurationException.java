package com.ds.apollo.er.crawler.service.impl.v2;

/**
 * No crawl configuration is registered for the tenant and activity asked for.
 */
public class UnknownTenantCrawlConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Only the tenant appears in the message; no activity is passed.
     */
    public UnknownTenantCrawlConfigurationException(String tenant) {
        super("Unknown tenant crawl configuration [tenant='" + tenant + "']");
    }
}
