/*
 * Wraps an SGI HTTP client together with the CAS session cookies needed to call it, and offers a
 * Kafka server lookup, the SGI URL and a health check. The constructor builds the HTTP client,
 * gets the cookies for the tenant, and builds a Kafka API client that sends those cookies with
 * every request. close() logs the CAS session out and then closes the HTTP client, and it does
 * this at most once, even across threads. After that, getKafkaServers and pingSGI refuse to run.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.ext.sgi.api.KafkaApiClient;
import com.ds.apollo.er.crawler.ext.sgi.api.SgiHttpClient;
import com.ds.apollo.er.crawler.util.CASCookies;
import com.ds.apollo.er.crawler.util.CASHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.http.impl.client.BasicCookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CloseableSGIClient implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloseableSGIClient.class);
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofMinutes(1);
    private final CASCookies casCookies;
    private final SgiHttpClient sgiHttpClient;
    private final KafkaApiClient kafkaApiClient;
    /**
     * closed is volatile, so assertNotClosed can read it without the lock. closeLock only makes
     * the check-and-set in close() atomic.
     */
    private final Object closeLock = new Object();
    private volatile boolean closed = false;

    CloseableSGIClient(final String tenant, final PlatformServices platformServices, final URL sgiUrl) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Objects.requireNonNull(platformServices, "platformServices");
        this.sgiHttpClient = SgiHttpClient.builder(Objects.requireNonNull(sgiUrl, "sgiUrl"))
                .withConnectionRequestTimeout(DEFAULT_CONNECT_TIMEOUT)
                .build();
        // CAS cookies are obtained against the health check URI and are also what close() logs out
        // with. A failure here closes the HTTP client, since the caller gets no object to close.
        try {
            this.casCookies = platformServices.getCASCookies(tenant, this.sgiHttpClient.healthcheckURI());
            // The store is filled once and shared by all requests of the Kafka client; the
            // interceptor puts it on each request's context.
            final BasicCookieStore store = new BasicCookieStore();
            this.casCookies.getCookies().forEach(store::addCookie);

            this.kafkaApiClient = this.sgiHttpClient.newKafkaApiClientBuilder()
                    .withRequestInterceptors(Collections.singletonList((request, context) -> {
                        context.setCookieStore(store);
                        return request;
                    }))
                    .build();
        } catch (final RuntimeException e) {
            try {
                this.sgiHttpClient.close();
            } catch (final Exception closeError) {
                // The close failure is attached to the original exception, and the original is the
                // one rethrown.
                e.addSuppressed(closeError);
            }
            throw e;
        }
    }

    public List<String> getKafkaServers(final boolean useSecurityStep2) {
        assertNotClosed();
        // The result is a new mutable list, so callers can change it without touching the client.
        final List<String> kafkaServers = new ArrayList<>();
        try {
            if (useSecurityStep2) {
                kafkaServers.addAll(this.kafkaApiClient.getKafkaSecureUrlList());
            } else {
                kafkaServers.addAll(this.kafkaApiClient.getKafkaUrlList());
            }
        } catch (final Exception e) {
            throw new RuntimeException("An error happened while retrieving list of Kafka servers: '"
                    + e.getMessage() + "' [useSecurityStep2='" + useSecurityStep2 + "']", e);
        }
        return kafkaServers;
    }

    public URL getSGIUrl() {
        try {
            return this.sgiHttpClient.getSGIUrl();
        } catch (final Exception e) {
            throw new RuntimeException("An error happened while retrieving SGI url: '"
                    + e.getMessage() + "'", e);
        }
    }
    
    public void pingSGI() {
        assertNotClosed();
        try {
            this.sgiHttpClient.healthcheck();
        }catch(final Exception e) { // NOSONAR - rethrown as runtime
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    @Override
    public void close() {
        // Only the first caller gets past this block. Later or concurrent calls return at once, so
        // logout and client close run only once.
        synchronized (this.closeLock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
        }
        // Logout uses the tenant passport URL taken from the cookies obtained in the constructor.
        // Both steps log their errors instead of throwing, so the HTTP client is closed even when
        // logout fails.
        final String passportUrl = this.casCookies.getPassportUrlForTenant().toExternalForm();
        try {
            CASHelper.logout(casCookies.getCookies(), passportUrl);
        } catch (Exception e) {
            LOGGER.error("An error happened during CAS logout [casUrl='{}']", passportUrl, e);
            // don't rethrow
        }

        if (this.sgiHttpClient != null) {
            try {
                this.sgiHttpClient.close();
            } catch (Exception e) {
                LOGGER.error("An error happened while closing SGI Http client", e);
            }
        }
    }

    private void assertNotClosed() {
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
    }
}
