/*
 * Resolves the URL of a named service for a tenant, optionally extended with a path. An
 * environment variable override is checked first. Otherwise the registry client is asked, and with
 * neither available the call fails with a RuntimeException.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.dassault_systemes.registry.client.PlatformsDTO;
import com.dassault_systemes.registry.client.RegistryClient;
import com.dassault_systemes.registry.client.RegistryClientException;
import com.ds.apollo.er.crawler.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

class ServiceURLProvider
{
  private static final String ENV_VAR_FORCE_SERVICE_URL_PREFIX = "ER_CRAWLER_FORCE_SERVICE_URL_";

  /**
   * Without a registry client, this overload and the next resolve only through the environment
   * override.
   */
  public static final URL get(String tenant, String serviceName)
  {
    return get(tenant, serviceName, null, null);
  }

  public static final URL get(String tenant, String serviceName, String servicePath)
  {
    return get(tenant, serviceName, servicePath, null);
  }

  public static final URL get(String tenant, String serviceName, String servicePath, RegistryClient registryClient)
  {
    Strings.requireNotNullOrEmpty(tenant, "tenant");
    Strings.requireNotNullOrEmpty("serviceName", serviceName);

    // An environment variable may force the service URL, bypassing the registry
    final String envVarName = ENV_VAR_FORCE_SERVICE_URL_PREFIX + tenant + "_" + serviceName;
    // For tenant abc and service semanticgraphindex the variable is
    // ER_CRAWLER_FORCE_SERVICE_URL_abc_semanticgraphindex; the tenant keeps its case here, unlike
    // in the upper-cased registry query.
    final String envVarValue = System.getenv(envVarName);
    if ((envVarValue != null) && (!envVarValue.isEmpty()))
    {
      try
      {
        return new URL(envVarValue + (servicePath != null ? "/" + servicePath : ""));
      }
      catch (MalformedURLException e)
      {
        throw new RuntimeException("Malformed URL: " + envVarValue + " (" + envVarName + ")");
      }
    }

    if (registryClient != null)
    {
      PlatformsDTO platforms;
      try
      {
        // Queried without authentication, using the tenant upper-cased with the English locale so
        // the result does not depend on the default locale.
        platforms = registryClient.getServicesByPlatformNoAuth(tenant.toUpperCase(Locale.ENGLISH), serviceName);
      }
      catch (RegistryClientException e)
      {
        throw new RuntimeException("An error happened while fetching platforms from registry client: '" + e.getMessage() + "' [registryClientUrl='" + registryClient.getUrl() + "', tenant='" + tenant + "', serviceName='" + serviceName + "']", e);
      }

      // Only the first service of the first returned platform is used.
      final String baseServiceUrl = platforms.getPlatforms().get(0).getServices().get(0).getUrl();
      try
      {
        StringBuilder serviceUrlSB = new StringBuilder();
        serviceUrlSB.append(baseServiceUrl);
        if (servicePath != null)
        {
          if (!servicePath.startsWith("/")) {
            serviceUrlSB.append("/");
          }
          serviceUrlSB.append(servicePath);
        }

        return new URL(serviceUrlSB.toString());
      }
      catch (MalformedURLException e)
      {
        throw new RuntimeException("Malformed URL: '" + e.getMessage() + "' [baseServiceUrl='" + baseServiceUrl + "', servicePath='" + servicePath + "']", e);
      }
    }

    throw new RuntimeException("can't resolve service URL, no registry client available [serviceName='" + serviceName + "', tenant='" + tenant + "']");
  }

  private ServiceURLProvider()
  {
  }
}
