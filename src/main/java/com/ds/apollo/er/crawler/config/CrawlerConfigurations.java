/*
 * Builds CrawlerConfiguration presets for different loads, deriving thread counts from the
 * processors reported by the JVM. VERSION_ID forms part of the package marker that
 * ConfigurationManager checks.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;

public class CrawlerConfigurations {

    /**
     * Changing this value makes ConfigurationManager treat stored pages as stale and replace them
     * on the next construction.
     */
    public static final int VERSION_ID = 3;


    public static final CrawlerConfiguration newDefaultCrawlerConfiguration() {
        final CrawlerConfiguration cc = new CrawlerConfiguration();
        // Clamped to the range 1..32. For example, 8 processors give 8 loaders, and 64 give 32.
        final int nbDataLoaderThreads = Math.min(32, Math.max(1, Runtime.getRuntime().availableProcessors()));
        cc.setNbDataLoaderThreads(nbDataLoaderThreads);
        return cc;
    }

    
    /**
     * All other fields keep the values set by newDefaultCrawlerConfiguration().
     */
    public static final CrawlerConfiguration newDefaultCrawlerConfiguration(int maxEventsPerTransaction) {
        final CrawlerConfiguration cc = CrawlerConfigurations.newDefaultCrawlerConfiguration();
        cc.setMaxEventsPerTransaction(maxEventsPerTransaction);
        return cc;
    }

    
    /**
     * Runs two parallel crawl jobs in both modes. Low load fixes 4 loaders, 1 endpoint thread and
     * a 5 s incremental interval; otherwise the interval is 1 s and the thread counts scale with
     * the processors.
     */
    public static final CrawlerConfiguration new3DSpaceCrawlerConfiguration(boolean lowLoad) {
        final CrawlerConfiguration cc = new CrawlerConfiguration();
        cc.setNbParallelCrawlJobs(2);
        if (lowLoad) {
            cc.setNbDataLoaderThreads(4);
            cc.setIncrementalCrawlIntervalInMilli(5000L);
            cc.setNbCrawlEndPointThreads(1);
        }
        else {
            cc.setIncrementalCrawlIntervalInMilli(1000L);
            // For example, 2 processors give 4 loaders and 1 endpoint thread (2/4 = 0, raised to
            // 1). With 24 processors, this gives 24 loaders and 4 endpoint threads (24/4 = 6,
            // capped at 4).
            final int nbDataLoaderThreads = Math.min(32, Math.max(4, Runtime.getRuntime().availableProcessors()));
            cc.setNbDataLoaderThreads(nbDataLoaderThreads);
            final int nbCrawlEndpointThreads = Math.min(4, Math.max(1, Runtime.getRuntime().availableProcessors()/4));
            cc.setNbCrawlEndPointThreads(nbCrawlEndpointThreads);
        }
        return cc;
    }
    


    //------------------------------ private ------------------------------------

    private CrawlerConfigurations() {
        // Should not be instantiated
    }
}
