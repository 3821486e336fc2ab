/*
 * Builds a CrawlApiConfigurationManager with defaults chosen from the crawler environment: default
 * logging settings, and a crawler configuration that depends on the environment's class.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.config.CrawlerConfigurations;
import com.ds.apollo.er.crawler.config.LoggingConfigurations;
import com.ds.apollo.er.crawler.service.impl.BaseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.OnCloudThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.OnPremiseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;

public class CrawlApiConfigurationManagers
{
  public static final CrawlApiConfigurationManager newDefaultCrawlApiConfigurationManager(
      ICrawlerEnvironment crawlerEnv)
  {
    LoggingConfiguration defaultLogConfig = LoggingConfigurations.newDefaultLoggingConfiguration();
    CrawlerConfiguration defaultCrawlConfig;
    // instanceof also matches subclasses of these three environment classes. For them the default
    // is built with the environment's cloud flag, and any other environment gets the generic
    // default.
    if (crawlerEnv instanceof BaseThreedSpaceCrawlerEnvironment ||
        crawlerEnv instanceof OnPremiseThreedSpaceCrawlerEnvironment ||
        crawlerEnv instanceof OnCloudThreedSpaceCrawlerEnvironment)
    {
      defaultCrawlConfig = CrawlerConfigurations.new3DSpaceCrawlerConfiguration(crawlerEnv.isCloudEnvironment());
    }
    else {
      defaultCrawlConfig = CrawlerConfigurations.newDefaultCrawlerConfiguration();
    }
    // The global tenant constant is used as the configuration page name prefix, which the
    // constructor requires to be non-empty.
    return new CrawlApiConfigurationManager(crawlerEnv.getTenantDatabaseContextFactory(), 
        ERCrawlerConstants.GLOBAL_TENANT, defaultCrawlConfig, defaultLogConfig);
  }

  /**
   * Static factory holder; the private constructor prevents instances.
   */
  private CrawlApiConfigurationManagers() {}
}
