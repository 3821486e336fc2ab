package com.ds.apollo.er.crawler.endpoint;

/**
 * Drops what is crawled.
 */
public class VoidCrawlEndPoint implements ICrawlEndPoint {
}
