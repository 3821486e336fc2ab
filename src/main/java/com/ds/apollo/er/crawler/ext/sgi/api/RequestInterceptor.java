package com.ds.apollo.er.crawler.ext.sgi.api;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * Sees, and may replace, each request to the SGI before it is sent, with the context it is sent in.
 */
@FunctionalInterface
public interface RequestInterceptor {
    /**
     * Returns the request to send, which may be the same object it was given.
     */
    HttpUriRequest intercept(HttpUriRequest request, HttpClientContext context);
}
