/*
 * Fetches from an SGI server two lists of Kafka server URLs, plain and secure, each with one GET
 * to a path under the SGI URL. Instances come only from the Builder, which an SgiHttpClient
 * creates with its own HTTP client and URL, so this class shares that client and has no close of
 * its own. Interceptors given to the builder are applied in order to every request before it is
 * sent. The body of a 2xx answer is read as a JSON list of strings.
 */
package com.ds.apollo.er.crawler.ext.sgi.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The SGI's Kafka API: the Kafka servers that the SGI publishes, as JSON arrays of server URLs.
 */
public class KafkaApiClient {
    private static final String KAFKA_SERVERS_PATH = "/kafka/servers";
    private static final String KAFKA_SECURE_SERVERS_PATH = "/kafka/servers/secure";
    /**
     * One ObjectMapper serves every instance; Jackson mappers may be shared between threads once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final CloseableHttpClient httpClient;
    private final URL sgiUrl;
    private final List<RequestInterceptor> requestInterceptors;

    private KafkaApiClient(CloseableHttpClient httpClient, URL sgiUrl, List<RequestInterceptor> requestInterceptors) {
        this.httpClient = httpClient;
        this.sgiUrl = sgiUrl;
        this.requestInterceptors = requestInterceptors;
    }

    public List<String> getKafkaUrlList() throws IOException {
        return getList(KAFKA_SERVERS_PATH);
    }

    public List<String> getKafkaSecureUrlList() throws IOException {
        return getList(KAFKA_SECURE_SERVERS_PATH);
    }

    /**
     * Each request goes through the interceptors with a context of its own; an answer other than 2xx
     * throws.
     */
    private List<String> getList(String path) throws IOException {
        HttpUriRequest request = new HttpGet(this.sgiUrl.toExternalForm() + path);
        final HttpClientContext context = HttpClientContext.create();
        // Each interceptor receives the request the previous one returned, so a replacement
        // request carries on through the rest of the chain and is the one executed. The same
        // context goes to every interceptor and to execute.
        for (final RequestInterceptor interceptor : this.requestInterceptors) {
            request = interceptor.intercept(request, context);
        }
        try (CloseableHttpResponse response = this.httpClient.execute(request, context)) {
            // Reading the body consumes the entity before the response closes. Without an entity
            // the body is empty, and Jackson's readValue then fails with an IOException.
            final String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            final int status = response.getStatusLine().getStatusCode();
            // Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 302 /
            // 100 is 3 and throws with the status and the final request's URI.
            if (status / 100 != 2) {
                throw new IOException("SGI answered " + status + " [url='" + request.getURI() + "']");
            }
            // The anonymous TypeReference carries List<String> into Jackson at runtime. A body of
            // ["a:9092","b:9092"] yields two entries, and a body that is not an array throws.
            return MAPPER.readValue(body, new TypeReference<List<String>>() { });
        }
    }

    public static class Builder {
        private final CloseableHttpClient httpClient;
        private final URL sgiUrl;
        private final List<RequestInterceptor> requestInterceptors = new ArrayList<>();

        /**
         * Package-private, so builders are created only inside this package, by SgiHttpClient.
         */
        Builder(CloseableHttpClient httpClient, URL sgiUrl) {
            this.httpClient = httpClient;
            this.sgiUrl = sgiUrl;
        }

        /**
         * Interceptors accumulate across calls in the order given. A null element makes build()
         * throw NullPointerException from List.copyOf.
         */
        public Builder withRequestInterceptors(List<RequestInterceptor> requestInterceptors) {
            this.requestInterceptors.addAll(requestInterceptors);
            return this;
        }

        public KafkaApiClient build() {
            // The copy is unmodifiable, so interceptors added to the builder afterwards do not
            // reach clients already built.
            return new KafkaApiClient(this.httpClient, this.sgiUrl, List.copyOf(this.requestInterceptors));
        }
    }
}
