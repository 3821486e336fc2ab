/*
 * Pairs a tenant name and an activity name with the CrawlConfiguration that applies to them, as a
 * mutable bean whose fields start null; TenantCrawlConfigurationList gathers these entries.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlConfiguration;

/**
 * The crawl configuration of one tenant for one activity.
 */
public class TenantCrawlConfiguration {
    private String tenant;
    private String activity;
    private CrawlConfiguration crawlConfiguration;

    public String getTenant() {
        return this.tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getActivity() {
        return this.activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public CrawlConfiguration getCrawlConfiguration() {
        return this.crawlConfiguration;
    }

    /**
     * The reference is stored as given; nothing here checks that it matches the tenant or
     * activity.
     */
    public void setCrawlConfiguration(CrawlConfiguration crawlConfiguration) {
        this.crawlConfiguration = crawlConfiguration;
    }
}
