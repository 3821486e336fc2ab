/*
 * Resolves a tenant's named service through the registry client and returns the URL of the first
 * service of the first platform found, with an optional path appended. An answer with no platform
 * or no service becomes an IllegalStateException.
 */
package com.ds.apollo.er.crawler.util.registry;

import com.dassault_systemes.registry.client.PlatformsDTO;
import com.dassault_systemes.registry.client.RegistryClient;
import com.dassault_systemes.registry.client.RegistryClientException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public final class RegistryServices {

    /**
     * The URL of a service of the tenant's platform in the registry at registryUrl, with the path
     * appended when not empty.
     */
    public static URL getServiceURL(String registryUrl, String tenant, String serviceName, String servicePath)
            throws RegistryClientException, MalformedURLException {
        final RegistryClient registryClient = RegistryClient.getInstance();
        registryClient.setUrl(registryUrl);
        // Upper-casing with Locale.ENGLISH keeps the result independent of the default locale, so
        // tenant "ct" is sent as "CT".
        final PlatformsDTO platforms = registryClient.getServicesByPlatformNoAuth(tenant.toUpperCase(Locale.ENGLISH), serviceName);
        // Only the first platform's services are checked and used; any further platforms or
        // services in the answer are ignored.
        if (platforms.getPlatforms().isEmpty() || platforms.getPlatforms().get(0).getServices().isEmpty()) {
            throw new IllegalStateException("No service '" + serviceName + "' for tenant '" + tenant + "' in registry '" + registryUrl + "'");
        }
        final String serviceUrl = platforms.getPlatforms().get(0).getServices().get(0).getUrl();
        return new URL(servicePath == null || servicePath.isEmpty() ? serviceUrl : serviceUrl + servicePath);
    }

    private RegistryServices() {
    }
}
