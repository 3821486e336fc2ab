/*
 * Wraps the list of per-tenant crawl configurations in one mutable bean.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import java.util.ArrayList;
import java.util.List;

public class TenantCrawlConfigurationList {
    private List<TenantCrawlConfiguration> configurations;

    public List<TenantCrawlConfiguration> getConfigurations() {
        return this.configurations;
    }

    public void setConfigurations(List<TenantCrawlConfiguration> configurations) {
        this.configurations = configurations;
    }

    /**
     * A new list holding the same configurations.
     */
    public TenantCrawlConfigurationList copy() {
        final TenantCrawlConfigurationList copy = new TenantCrawlConfigurationList();
        // Only the list is new: the copy shares each TenantCrawlConfiguration with the original,
        // so a setter called on an entry shows in both, while adding or removing entries does not.
        // A null list stays null.
        if (this.configurations != null) {
            copy.configurations = new ArrayList<>(this.configurations);
        }
        return copy;
    }
}
