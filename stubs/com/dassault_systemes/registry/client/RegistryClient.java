// Working replacement for the platform's registry client: it reads a JSON registry document from its
// URL (file: or http:), {"platforms":[{"id":"T1","services":[{"name":"3DPASSPORT","url":"http://..."}]}]},
// and answers the platforms of an id, each holding only the services of a name.
package com.dassault_systemes.registry.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RegistryClient {
    private static final RegistryClient INSTANCE = new RegistryClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private volatile String url;

    public static RegistryClient getInstance() {
        return INSTANCE;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public PlatformsDTO getServicesByPlatformNoAuth(String platformId, String serviceName) throws RegistryClientException {
        final Document document;
        try {
            document = MAPPER.readValue(new URL(this.url), Document.class);
        } catch (Exception e) {
            throw new RegistryClientException("Can't read registry '" + this.url + "': " + e.getMessage(), e);
        }
        final List<PlatformDTO> platforms = new ArrayList<>();
        for (final Document.Platform platform : document.platforms) {
            if (platform.id.equals(platformId)) {
                final List<ServiceDTO> services = new ArrayList<>();
                for (final Document.Service service : platform.services) {
                    if (service.name.equals(serviceName)) {
                        services.add(new ServiceDTO(service.url));
                    }
                }
                platforms.add(new PlatformDTO(services));
            }
        }
        return new PlatformsDTO(platforms);
    }

    /** The registry document as read. */
    static class Document {
        public List<Platform> platforms = new ArrayList<>();

        static class Platform {
            public String id;
            public List<Service> services = new ArrayList<>();
        }

        static class Service {
            public String name;
            public String url;
        }
    }
}
