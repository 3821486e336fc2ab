/*
 * Holds the crawler's tuning values as a mutable bean with getters and setters. Each field starts
 * at a default: 1 loader thread, 1000 events per transaction, 1 crawl job, a 1000 ms interval and
 * 1 endpoint thread, and a value never set keeps its default. copy returns an independent instance
 * that can be changed without affecting the original, since every field is a primitive.
 */
package com.ds.apollo.er.crawler.service.impl.config;

public class CrawlerConfiguration {
    private int nbDataLoaderThreads = 1;
    private int maxEventsPerTransaction = 1000;
    private int nbParallelCrawlJobs = 1;
    /**
     * Milliseconds, so the default is one second; the validator accepts 0 but not a negative
     * value.
     */
    private long incrementalCrawlIntervalInMilli = 1000L;
    private int nbCrawlEndPointThreads = 1;

    public int getNbDataLoaderThreads() {
        return this.nbDataLoaderThreads;
    }

    public void setNbDataLoaderThreads(int nbDataLoaderThreads) {
        this.nbDataLoaderThreads = nbDataLoaderThreads;
    }

    public int getMaxEventsPerTransaction() {
        return this.maxEventsPerTransaction;
    }

    public void setMaxEventsPerTransaction(int maxEventsPerTransaction) {
        this.maxEventsPerTransaction = maxEventsPerTransaction;
    }

    public int getNbParallelCrawlJobs() {
        return this.nbParallelCrawlJobs;
    }

    public void setNbParallelCrawlJobs(int nbParallelCrawlJobs) {
        this.nbParallelCrawlJobs = nbParallelCrawlJobs;
    }

    public long getIncrementalCrawlIntervalInMilli() {
        return this.incrementalCrawlIntervalInMilli;
    }

    public void setIncrementalCrawlIntervalInMilli(long incrementalCrawlIntervalInMilli) {
        this.incrementalCrawlIntervalInMilli = incrementalCrawlIntervalInMilli;
    }

    public int getNbCrawlEndPointThreads() {
        return this.nbCrawlEndPointThreads;
    }

    public void setNbCrawlEndPointThreads(int nbCrawlEndPointThreads) {
        this.nbCrawlEndPointThreads = nbCrawlEndPointThreads;
    }

    /**
     * Copies field by field; a field added to the class must also be copied here, or the copy
     * silently keeps that field's default.
     */
    public CrawlerConfiguration copy() {
        final CrawlerConfiguration copy = new CrawlerConfiguration();
        copy.nbDataLoaderThreads = this.nbDataLoaderThreads;
        copy.maxEventsPerTransaction = this.maxEventsPerTransaction;
        copy.nbParallelCrawlJobs = this.nbParallelCrawlJobs;
        copy.incrementalCrawlIntervalInMilli = this.incrementalCrawlIntervalInMilli;
        copy.nbCrawlEndPointThreads = this.nbCrawlEndPointThreads;
        return copy;
    }
}
