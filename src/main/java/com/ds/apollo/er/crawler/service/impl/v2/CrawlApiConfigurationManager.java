/*
 * Manages crawler configuration for the crawl API. Crawler and logging settings are delegated to a
 * ConfigurationManager built from the tenant database context factory. The list of per-tenant
 * crawl configurations is kept in a volatile field of this object and is replaced as a whole on
 * each change: the change runs under tenantCrawlConfigListCacheLock on the list from
 * getTenantCrawlConfigurationList, is validated, and only then stored. Readers get copy() of the
 * stored list rather than the stored reference.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.config.ConfigurationManager;
import com.ds.apollo.er.crawler.config.IConfigurationManager;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.Validator;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.TenantCrawlConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.TenantCrawlConfigurationList;
import com.ds.apollo.er.crawler.util.EcoObjectHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class CrawlApiConfigurationManager
implements IConfigurationManager
{
  private static final Logger LOGGER = LoggerFactory.getLogger(CrawlApiConfigurationManager.class);

  private final ConfigurationManager crawlerConfigManager;

  /**
   * Null until the first read; written only under tenantCrawlConfigListCacheLock, and volatile so
   * the lock-free read in getTenantCrawlConfigurationList sees a fully published list.
   */
  private volatile TenantCrawlConfigurationList tenantCrawlConfigListCache = null;
  private final Object tenantCrawlConfigListCacheLock = new Object();

  CrawlApiConfigurationManager(
      TenantDatabaseContextFactory tenantDbContextFactory,
      String configPageNamePrefix,
      CrawlerConfiguration defaultCrawlConfig,
      LoggingConfiguration defaultLogConfig)
  {
    Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory");
    Strings.requireNotNullOrEmpty(configPageNamePrefix, "configPageNamePrefix");

    this.crawlerConfigManager = new ConfigurationManager(tenantDbContextFactory, configPageNamePrefix, defaultCrawlConfig, defaultLogConfig);
    LOGGER.info("Initialized [configPageNamePrefix='{}']", configPageNamePrefix);
  }

  @Override
  public CrawlerConfiguration getCrawlerConfiguration(boolean forceRefresh)
  {
    return this.crawlerConfigManager.getCrawlerConfiguration(forceRefresh);
  }

  @Override
  public LoggingConfiguration getLoggingConfiguration(boolean forceRefresh)
  {
    return this.crawlerConfigManager.getLoggingConfiguration(forceRefresh);
  }

  /**
   * Double-checked locking: the unlocked read serves the usual case, and the second read under the
   * lock keeps two first callers from both creating a list.
   */
  public TenantCrawlConfigurationList getTenantCrawlConfigurationList()
  {
    TenantCrawlConfigurationList returnedConfigList = this.tenantCrawlConfigListCache;
    if (returnedConfigList == null)
    {
      synchronized (this.tenantCrawlConfigListCacheLock)
      {
        returnedConfigList = this.tenantCrawlConfigListCache;
        if (returnedConfigList == null)
        {
          returnedConfigList = new TenantCrawlConfigurationList();

          // The first list starts empty and is validated like any later one before being stored.
          assertTenantCrawlConfigListIsValid(returnedConfigList);

          setTenantCrawlConfigListCache(returnedConfigList);
        }
      }
    }
    // Callers get copy() of the cached list, not the field's reference.
    return returnedConfigList.copy();
  }

  /**
   * Replaces the first entry with the same tenant and activity, or adds one; either way the new
   * entry goes at the end of the list. When the list already holds configurations, the new entry's
   * tenant and activity must be non-empty, because the removal step requires them.
   */
  public void registerOrUpdateTenantCrawlConfiguration(final TenantCrawlConfiguration configuration)
  {
    setTenantCrawlConfigurationList(new ChangeTenantCrawlConfigurationList()
    {
      @Override
      public void change(TenantCrawlConfigurationList list)
      {
        List<TenantCrawlConfiguration> configurationsList;
        if (list.getConfigurations() != null)
        {
          configurationsList = new ArrayList<>(list.getConfigurations());
          removeTenantCrawlConfigurationFromList(configurationsList, configuration.getTenant(), configuration.getActivity());
        }
        else {
          configurationsList = new ArrayList<>();
        }

        configurationsList.add(configuration);
        list.setConfigurations(configurationsList);
      }
    });
  }

  @Override
  public void setCrawlerConfiguration(CrawlerConfiguration config)
  {
    this.crawlerConfigManager.setCrawlerConfiguration(config);
  }

  @Override
  public void setLoggingConfiguration(LoggingConfiguration config)
  {
    this.crawlerConfigManager.setLoggingConfiguration(config);
  }

  /**
   * Throws UnknownTenantCrawlConfigurationException when the configurations are null or none
   * matches both tenant and activity; the stored list then stays as it was.
   */
  public void unregisterTenantCrawlConfiguration(final String tenant, final String activity)
  {
    setTenantCrawlConfigurationList(new ChangeTenantCrawlConfigurationList()
    {
      @Override
      public void change(TenantCrawlConfigurationList list)
      {
        List<TenantCrawlConfiguration> configurationsList = null;
        if (list.getConfigurations() != null) {
          configurationsList = new ArrayList<>(list.getConfigurations());
        }
        boolean configurationRemoved = (configurationsList != null) && (CrawlApiConfigurationManager.removeTenantCrawlConfigurationFromList(configurationsList, tenant, activity));
        if (!configurationRemoved) {
          throw new UnknownTenantCrawlConfigurationException(tenant);
        }
        list.setConfigurations(configurationsList);
      }
    });
  }

  void deleteAllPages()
  {
    this.crawlerConfigManager.deleteAllPages();
  }

  private void setTenantCrawlConfigListCache(TenantCrawlConfigurationList tenantCrawlConfigListCache)
  {
    LOGGER.debug("Update tenant crawl configuration list cache");

    this.tenantCrawlConfigListCache = tenantCrawlConfigListCache;
  }

  /**
   * The lock is held across read, change, validation and store, so concurrent updates cannot
   * overwrite each other. Calling getTenantCrawlConfigurationList inside it works because Java
   * monitors are reentrant. The field is reassigned only after change and validation succeed, so a
   * throw from either keeps the previous list.
   */
  private void setTenantCrawlConfigurationList(ChangeTenantCrawlConfigurationList changeTenantCrawlConfigList)
  {
    Objects.requireNonNull(changeTenantCrawlConfigList, "changeTenantCrawlConfigList");
    synchronized (this.tenantCrawlConfigListCacheLock)
    {
      TenantCrawlConfigurationList tenantCrawlConfigList = getTenantCrawlConfigurationList();
      if (tenantCrawlConfigList == null) {
        tenantCrawlConfigList = new TenantCrawlConfigurationList();
      }
      changeTenantCrawlConfigList.change(tenantCrawlConfigList);

      assertTenantCrawlConfigListIsValid(tenantCrawlConfigList);

      setTenantCrawlConfigListCache(tenantCrawlConfigList);
    }
  }

  /**
   * Removes only the first entry matching both tenant and activity, and reports whether one was
   * found; the list is changed in place, so callers pass a new ArrayList.
   */
  private static boolean removeTenantCrawlConfigurationFromList(
      List<TenantCrawlConfiguration> configurationsList, String tenant, String activity)
  {
    Strings.requireNotNullOrEmpty(tenant, "tenant");
    Strings.requireNotNullOrEmpty(activity, "activity");
    Iterator<TenantCrawlConfiguration> it = configurationsList.iterator();
    while (it.hasNext())
    {
      TenantCrawlConfiguration tenantConfig = it.next();
      if ((tenant.equals(tenantConfig.getTenant())) && (activity.equals(tenantConfig.getActivity()))) {
        it.remove();
        return true;
      }
    }
    return false;
  }

  /**
   * A null configurations list passes. Entries without a crawl configuration are skipped, and each
   * other one is checked with a CrawlConfigurationValidator, which throws with the message
   * "Invalid crawl configuration".
   */
  private static final void assertTenantCrawlConfigListIsValid(TenantCrawlConfigurationList tenantCrawlConfigList)
  {
    Objects.requireNonNull(tenantCrawlConfigList, "tenantCrawlConfigList");
    if (tenantCrawlConfigList.getConfigurations() != null) {
      for (TenantCrawlConfiguration config : tenantCrawlConfigList.getConfigurations())
      {
        if (config.getCrawlConfiguration() == null) {
          continue;
        }
        EcoObjectHelper.validateAndThrowOnError(new Validator.CrawlConfigurationValidator(),
            config.getCrawlConfiguration(), "Invalid crawl configuration");
      }
    }
  }

  /**
   * Callback that edits the given list in place while the lock is held.
   */
  private interface ChangeTenantCrawlConfigurationList
  {
    void change(TenantCrawlConfigurationList tenantCrawlConfigList);
  }
}
