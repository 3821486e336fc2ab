package com.ds.apollo.er.crawler.endpoint;

/**
 * Where a crawler sends what it crawls.
 */
public interface ICrawlEndPoint {
}
