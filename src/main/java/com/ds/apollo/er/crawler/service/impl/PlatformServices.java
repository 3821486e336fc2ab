/*
 * Gives crawler code per-tenant access to platform services: Kafka server URLs read through a
 * cached SGI client that is checked for reachability, and CAS cookies for a target service.
 * Service URLs come from ServiceURLProvider, which checks an environment override before the
 * registry client. Cookies are first requested with on-behalf credentials loaded over the message
 * bus, when that is set up, and otherwise with the standard username and password. A volatile
 * closed flag is checked on both lookup paths. Once close runs, the cache is emptied, each SGI
 * client is closed through the removal listener, and later lookups throw IllegalStateException.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.dassault_systemes.registry.client.RegistryClient;
import com.ds.apollo.er.crawler.util.CASCookies;
import com.ds.apollo.er.crawler.util.CASHelper;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import jakarta.jms.ConnectionFactory;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.http.cookie.Cookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformServices
implements Closeable
{
  private static final Logger LOGGER = LoggerFactory.getLogger(PlatformServices.class);

  /**
   * Login name sent with on-behalf authentication; the service name and secret key come from the
   * loaded credentials.
   */
  private static final String ON_BEHALF_AUTH_LOGIN = "svc_SGI_CloudUser";
  /**
   * Passed as the maximum load duration to the credentials loader on each getCASCookies call.
   */
  private static final Duration ON_BEHALF_CREDS_MAX_LOAD_DURATION = Duration.ofSeconds(30);

  /**
   * Combined with the one-day write limit, an SGI client unused for 10 minutes is evicted, and a
   * client used every few minutes is still rebuilt a day after loading, which resolves its URL
   * again from the registry.
   */
  private static final int CACHE_EXPIRE_AFTER_ACCESS_IN_MINUTES = 10;
  private static final int CACHE_EXPIRE_AFTER_WRITE_IN_DAYS = 1;

  private final RegistryClient registryClient;
  private final OnBehalfCredentialsLoaderService onBehalfCredsLoaderSvc;
  private final LoadingCache<String, CloseableSGIClient> sgiClientCache;
  /**
   * Forwarded to getKafkaServers on every Kafka URL lookup.
   */
  private final boolean useSecurityStep2;

  /**
   * Guards only the check-and-set of closed so teardown runs once; assertNotClosed reads the
   * volatile flag without taking this lock.
   */
  private final Object closeLock = new Object();
  private volatile boolean closed = false;

  public PlatformServices(
      String pod,
      RegistryClient registryClient,
      PodMessagingInfo messagingInfo,
      boolean useSecurityStep2)
  {
    this.registryClient = Objects.requireNonNull(registryClient, "registryClient");
    this.useSecurityStep2 = useSecurityStep2;

    this.sgiClientCache = CacheBuilder.newBuilder()
        .expireAfterAccess(CACHE_EXPIRE_AFTER_ACCESS_IN_MINUTES, TimeUnit.MINUTES)
        .expireAfterWrite(CACHE_EXPIRE_AFTER_WRITE_IN_DAYS, TimeUnit.DAYS)
        .removalListener(new RemovalListener<String, CloseableSGIClient>()
        {
          // Runs for every removal cause: expiry, invalidation after a failed ping, and
          // invalidateAll in close. Each evicted client is therefore closed, and a failure to
          // close is logged and swallowed so cache maintenance carries on.
          @Override
          public void onRemoval(RemovalNotification<String, CloseableSGIClient> notification)
          {
            try
            {
              CloseableSGIClient client = notification.getValue();
              client.close();
              LOGGER.info("Removed from cache SGI client for tenant '{}' [cause='{}']", notification.getKey(), notification.getCause());
            }
            catch (Exception e)
            {
              LOGGER.error(e.getMessage(), e);
            }
          }
        })
        .build(new CacheLoader<String, CloseableSGIClient>()
        {
          // Called by sgiClientCache.get on a miss; resolving the URL goes through getServiceUrl,
          // so a load after close fails, and any exception here surfaces through get.
          @Override
          public CloseableSGIClient load(String tenant) throws Exception
          {
            final URL serviceUrl = getServiceUrl(tenant, "semanticgraphindex");
            LOGGER.info("Retrieved new SGI URL for tenant '{}': '{}'", tenant, serviceUrl.toExternalForm());
            CloseableSGIClient sgiClient = new CloseableSGIClient(tenant, PlatformServices.this, serviceUrl);
            LOGGER.info("Cached new SGI client for tenant '{}'", tenant);

            return sgiClient;
          }
        });

    // Without messaging info no loader is built, so getCASCookies goes straight to standard auth.
    if (messagingInfo == null)
    {
      LOGGER.info("Pod messaging info not available, on-behalf credentials won't be used");
      this.onBehalfCredsLoaderSvc = null;
    }
    else
    {
      ConnectionFactory messageBusConnFactory = null;
      // JNDI lookup uses the pod's factory class and URL; a failure is only logged and leaves the
      // factory null, so the constructor carries on without on-behalf credentials.
      try {
        Hashtable<String, String> jndiProps = new Hashtable<>();
        jndiProps.put(Context.INITIAL_CONTEXT_FACTORY, messagingInfo.getMessagingFactory());
        jndiProps.put(Context.PROVIDER_URL, messagingInfo.getMessagingUrl());

        messageBusConnFactory = (ConnectionFactory)new InitialContext(jndiProps).lookup("ConnectionFactory");
      }
      catch (Exception ex) {
        LOGGER.warn("An error happened while looking up the message bus connection factory: '{}'", ex.getMessage(), ex);
      }

      if (messageBusConnFactory != null)
      {
        this.onBehalfCredsLoaderSvc = new OnBehalfCredentialsLoaderService(pod, messageBusConnFactory, messagingInfo);
      }
      else
      {
        LOGGER.info("Message bus connection factory not available, on-behalf credentials won't be used");
        this.onBehalfCredsLoaderSvc = null;
      }
    }

    LOGGER.info("Initialized platform services [useSecurityStep2='{}']", this.useSecurityStep2);
  }

  @Override
  public void close() throws IOException
  {
    // Makes close idempotent: a second or concurrent call returns at once. The flag is set before
    // teardown, so new lookups are rejected while it runs.
    synchronized (this.closeLock)
    {
      if (this.closed) {
        return;
      }
      this.closed = true;
    }

    // invalidateAll removes every client, and cleanUp forces pending cache maintenance so removal
    // notifications, which close the clients, are delivered now.
    this.sgiClientCache.invalidateAll();
    this.sgiClientCache.cleanUp();

    if (this.onBehalfCredsLoaderSvc != null) {
      this.onBehalfCredsLoaderSvc.close();
    }

    LOGGER.info("Closed platform services");
  }

  /**
   * Relies on getSGIClient for the tenant check, the closed check and the retry when SGI is
   * unreachable.
   */
  public List<String> getKafkaServersUrls(String tenant)
  {
    return getSGIClient(tenant).getKafkaServers(this.useSecurityStep2);
  }

  /**
   * The passport URL is resolved on every call and is not cached. Order of attempts: on-behalf
   * credentials, then standard auth when a password is configured; if neither yields cookies a
   * RuntimeException is thrown.
   */
  public CASCookies getCASCookies(String tenant, String targetService)
  {
    assertNotClosed();

    final URL passportUrl = ServiceURLProvider.get(tenant, "3DPASSPORT", null, this.registryClient);
    LOGGER.info("Retrieved new Passport URL for tenant '{}': '{}'", tenant, passportUrl.toExternalForm());

    List<Cookie> cookies = null;
    final OnBehalfCredentials onBehalfCreds;
    if (this.onBehalfCredsLoaderSvc != null) {
      onBehalfCreds = this.onBehalfCredsLoaderSvc.load(ON_BEHALF_CREDS_MAX_LOAD_DURATION);
    } else {
      onBehalfCreds = null;
    }
    if (onBehalfCreds != null)
    {
      try
      {
        LOGGER.info("Retrieving CAS cookies using on-behalf auth... [tenant='{}', targetService='{}']", tenant, targetService);
        cookies = CASHelper.loginOnBehalf(
            passportUrl.toExternalForm(),
            targetService,
            ON_BEHALF_AUTH_LOGIN,
            onBehalfCreds.getServiceName(),
            onBehalfCreds.getServiceSecKey());
      }
      catch (Exception e)
      {
        LOGGER.warn("An error happened while using on-behalf creds: '{}'", e.getMessage(), e);
        // Drops the loaded credentials so a later call loads fresh ones; this call still goes on
        // to the standard-auth fallback.
        this.onBehalfCredsLoaderSvc.invalidateCurrentCredentials();
      }
    }

    // Reached when there is no loader, no credentials were loaded, on-behalf login threw, or it
    // returned null.
    if (cookies == null)
    {
      final String password = EnoviaCloudInfo.getInstance().getPassword();
      if (password != null)
      {
        LOGGER.info("ENOVIA_CLOUD infos are available, let's try to fallback on standard auth");

        cookies = getAuthCookiesUsingStdAuth(
            passportUrl.toExternalForm(),
            targetService,
            EnoviaCloudInfo.getInstance().getUsername(),
            password);
      }
    }

    if (cookies == null) {
      throw new RuntimeException("Failed to get CAS cookies [tenant='" + tenant + "', targetService='" + targetService + "']");
    }
    return new CASCookies(passportUrl, cookies);
  }

  private URL getServiceUrl(String tenant, String serviceName)
  {
    return getServiceUrl(tenant, serviceName, null);
  }

  /**
   * The closed check runs before resolution, so a cache load started after close fails here.
   */
  private URL getServiceUrl(String tenant, String serviceName, String servicePath)
  {
    assertNotClosed();

    return ServiceURLProvider.get(tenant, serviceName, servicePath, this.registryClient);
  }

  /**
   * At most two cache reads and two pings per call. If the first ping fails, the entry is
   * invalidated, which closes the old client, and the next get loads a new one with a freshly
   * resolved URL. This happens even when the first client had just been loaded.
   */
  private final CloseableSGIClient getSGIClient(String tenant)
  {
    Strings.requireNotNullOrEmpty(tenant, "tenant");
    assertNotClosed();

    CloseableSGIClient sgiClient = null;
    try
    {
      sgiClient = this.sgiClientCache.get(tenant);
    }
    catch (ExecutionException ex)
    {
      throw new RuntimeException("An error happened while fetching SGI client from cache", ex);
    }

    try
    {
      sgiClient.pingSGI();
    }
    catch (Exception e_ping)
    {
      LOGGER.warn(
          "SGI for tenant '{}' is not reachable anymore, let's invalidate its cached client [sgiUrl='{}']",
          tenant, sgiClient.getSGIUrl(), e_ping);
      // Triggers the removal listener, which closes the unreachable client.
      this.sgiClientCache.invalidate(tenant);
      sgiClient = null;
    }

    if (sgiClient == null)
    {
      try
      {
        sgiClient = this.sgiClientCache.get(tenant);
      }
      catch (ExecutionException ex)
      {
        throw new RuntimeException("An error happened while fetching SGI client from cache", ex);
      }

      try
      {
        sgiClient.pingSGI();
      }
      catch (Exception e_ping)
      {
        // A second failure is not retried; the freshly loaded client stays cached.
        throw new RuntimeException("SGI is still not reachable: '" + e_ping.getMessage() + "'", e_ping);
      }
    }

    return sgiClient;
  }

  private final void assertNotClosed()
  {
    if (this.closed) {
      throw new IllegalStateException("closed");
    }
  }

  /**
   * Only IOException is wrapped; other failures from CASHelper.login propagate unchanged, and a
   * null result goes back to getCASCookies.
   */
  private static final List<Cookie> getAuthCookiesUsingStdAuth(
      String passportUrl,
      String targetService,
      String userName,
      String password)
  {
    try
    {
      LOGGER.warn("Retrieving CAS cookies using standard auth... [casUrl='{}', targetService='{}', username='{}']", passportUrl, targetService, userName);
      return CASHelper.login(
          passportUrl,
          targetService,
          userName,
          password);
    }
    catch (IOException e)
    {
      throw new RuntimeException(e);
    }
  }
}
