/*
 * Owns an Apache HttpClient set up for one SGI server URL, and offers a health check and
 * KafkaApiClient builders that share that HTTP client. It is created through Builder, whose only
 * option is the connection request timeout. Closing it closes the shared HTTP client, which the
 * Kafka clients made from it also use.
 */
package com.ds.apollo.er.crawler.ext.sgi.api;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Objects;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client of a semantic graph index (SGI) server.
 */
public class SgiHttpClient implements Closeable {
    private static final String HEALTHCHECK_PATH = "/health";

    private final URL sgiUrl;
    private final CloseableHttpClient httpClient;

    private SgiHttpClient(URL sgiUrl, CloseableHttpClient httpClient) {
        this.sgiUrl = sgiUrl;
        this.httpClient = httpClient;
    }

    public static Builder builder(URL sgiUrl) {
        return new Builder(Objects.requireNonNull(sgiUrl, "sgiUrl"));
    }

    public URL getSGIUrl() {
        return this.sgiUrl;
    }

    public String healthcheckURI() {
        return this.sgiUrl.toExternalForm() + HEALTHCHECK_PATH;
    }

    /**
     * An answer other than 2xx throws.
     */
    public void healthcheck() throws IOException {
        // The request uses the client's default config, so the timeout set in Builder applies. The
        // entity is consumed before the status is checked, so the response is read fully even when
        // the check throws.
        try (CloseableHttpResponse response = this.httpClient.execute(new HttpGet(healthcheckURI()))) {
            EntityUtils.consume(response.getEntity());
            final int status = response.getStatusLine().getStatusCode();
            // Only statuses from 200 to 299 pass: 299 / 100 is 2, while 301 / 100 is 3.
            if (status / 100 != 2) {
                throw new IOException("SGI health check answered " + status + " [url='" + healthcheckURI() + "']");
            }
        }
    }

    /**
     * The builder receives this object's HTTP client itself, so any KafkaApiClient made from it
     * stops working once this client is closed.
     */
    public KafkaApiClient.Builder newKafkaApiClientBuilder() {
        return new KafkaApiClient.Builder(this.httpClient, this.sgiUrl);
    }

    @Override
    public void close() throws IOException {
        this.httpClient.close();
    }

    public static class Builder {
        private final URL sgiUrl;
        /**
         * Stays null unless set, and then the library's default timeout is kept.
         */
        private Duration connectionRequestTimeout;

        private Builder(URL sgiUrl) {
            this.sgiUrl = sgiUrl;
        }

        public Builder withConnectionRequestTimeout(Duration connectionRequestTimeout) {
            this.connectionRequestTimeout = connectionRequestTimeout;
            return this;
        }

        public SgiHttpClient build() {
            final RequestConfig.Builder config = RequestConfig.custom();
            if (this.connectionRequestTimeout != null) {
                // toIntExact throws ArithmeticException when the timeout exceeds Integer.MAX_VALUE
                // milliseconds, about 24.8 days; Duration.ofSeconds(5) becomes 5000.
                config.setConnectionRequestTimeout(Math.toIntExact(this.connectionRequestTimeout.toMillis()));
            }
            return new SgiHttpClient(this.sgiUrl, HttpClients.custom().setDefaultRequestConfig(config.build()).build());
        }
    }
}
