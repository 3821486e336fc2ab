/*
 * Keeps the crawler and logging configurations in per-tenant database pages and serves them
 * through validated caches guarded by locks. The constructor first compares a package marker page
 * against the crawler configuration's Java package joined with CrawlerConfigurations.VERSION_ID.
 * On a mismatch it deletes all three pages and records the new marker, then seeds any missing
 * configuration page with the supplied default. Getters read a page only on first use or when a
 * refresh is forced, and setters write the page before replacing the cache. Getters return copies
 * and setters store a copy, so callers never share the cached objects.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.Validator;
import com.ds.apollo.er.crawler.util.EcoObjectHelper;
import com.ds.apollo.er.crawler.util.PageObjectAdministrator;

import java.io.IOException;
import java.util.Objects;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each configuration has its own lock object, so crawler reads and writes never wait on logging
 * ones. The volatile cache fields let the unsynchronized fast path in the getters see a fully
 * published object.
 */
@ThreadSafe
public class ConfigurationManager implements IConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);

    /**
     * Marker page that tells whether stored pages match the current package and version. It has no
     * cache because it is read only during construction.
     */
    private final PageObjectAdministrator<PkgConfiguration> pkgConfigurationFileAdministrator;

    private final PageObjectAdministrator<LoggingConfiguration> loggingConfigurationFileAdministrator;
    /**
     * Null until the first read or write. After that it only ever holds an object that passed
     * assertLoggingConfigIsValid.
     */
    private volatile LoggingConfiguration loggingConfigCache = null;
    private final Object loggingConfigCacheLock = new Object();

    private final PageObjectAdministrator<CrawlerConfiguration> crawlerConfigurationFileAdministrator;
    private volatile CrawlerConfiguration crawlerConfigCache = null;
    private final Object crawlerConfigCacheLock = new Object();


    /**
     * Defaults are used only for pages that do not exist. When the marker matches, existing pages
     * are kept as stored.
     */
    public ConfigurationManager(TenantDatabaseContextFactory tenantDbContextFactory, String pageNamePrefix, CrawlerConfiguration defaultCrawlerConfig, LoggingConfiguration defaultLoggingConfig) {
        
        Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory");
        
        // Calling equals on the constant lets a null prefix pass through unchanged. The global
        // tenant's pages get no prefix.
        if (ERCrawlerConstants.GLOBAL_TENANT.equals(pageNamePrefix)) {
            pageNamePrefix = "";
        }
        
        this.loggingConfigurationFileAdministrator = new PageObjectAdministrator<>(LOGGER, tenantDbContextFactory, pageNamePrefix, ConfigPage.LOGGING_CONFIG, LoggingConfiguration.class);
        this.crawlerConfigurationFileAdministrator = new PageObjectAdministrator<>(LOGGER, tenantDbContextFactory, pageNamePrefix, ConfigPage.CRAWLER_CONFIG, CrawlerConfiguration.class);
        this.pkgConfigurationFileAdministrator = new PageObjectAdministrator<>(LOGGER, tenantDbContextFactory, pageNamePrefix, ConfigPage.PKG_CONFIG, PkgConfiguration.class);

        // For example, a default configuration class in package p with VERSION_ID 3 gives "p_3". A
        // stored marker of "p_2" then triggers deletion and a rewrite.
        final String pkgName = defaultCrawlerConfig.getClass().getPackage().getName() + "_" + CrawlerConfigurations.VERSION_ID;
        boolean hasValidPkg = hasValidPkg(pkgName);
        if (!hasValidPkg) {
            LOGGER.info("Cleanup config pages, invalid pkg detected");
            // deleteAllPages only logs failures, so construction continues even if a page could
            // not be removed.
            deleteAllPages();
        }
        if (!hasValidPkg) {
            final PkgConfiguration pkgConfig = new PkgConfiguration();
            pkgConfig.setPkg(pkgName);
            try {
                // Failing to write the marker is fatal and aborts construction with a
                // RuntimeException.
                this.pkgConfigurationFileAdministrator.writePageContent(pkgConfig);
            } catch (MatrixException | IOException e) {
                throw new RuntimeException("An error happened while creating new pkg config page: '" + this.pkgConfigurationFileAdministrator.getPageName() + "': " + e.getMessage(), e);
            }
        }

        LOGGER.info("Initialized [pageNamePrefix='{}']", pageNamePrefix);

        // Defaults go through the public setters, so they are validated, copied and cached like
        // any caller's value. An invalid default makes construction throw.
        if (!this.crawlerConfigurationFileAdministrator.pageExists()) {
            LOGGER.info("Crawler configuration doesn't exist as a page, let's create it with default values");
            setCrawlerConfiguration(defaultCrawlerConfig);
        }

        if (!this.loggingConfigurationFileAdministrator.pageExists()) {
            LOGGER.info("Logging configuration doesn't exist as a page, let's create it with default values");
            setLoggingConfiguration(defaultLoggingConfig);
        }
    }


    /**
     * forceRefresh always rereads the page under the lock and replaces the cache. Otherwise
     * double-checked locking reads the page only while the cache is empty; the second read inside
     * the lock stops two threads that both saw null from loading twice. A read or validation
     * failure throws before the cache is touched, so the previous cached value remains.
     */
    @Override
    public CrawlerConfiguration getCrawlerConfiguration(boolean forceRefresh) {
        CrawlerConfiguration crawlerConfig = null;

        if (forceRefresh) {
            synchronized(this.crawlerConfigCacheLock) {
                try {
                    crawlerConfig = crawlerConfigurationFileAdministrator.readPageContent();
                } catch (IOException | MatrixException e) {
                    throw new RuntimeException("An error happened while reading crawler configuration: " + e.getMessage(), e);
                }
                assertCrawlerConfigIsValid(crawlerConfig);
                setCrawlerConfigCache(crawlerConfig);
                return crawlerConfig.copy();
            }
        }
        else {
            crawlerConfig = this.crawlerConfigCache;
            if (crawlerConfig == null) {
                synchronized(this.crawlerConfigCacheLock) {
                    crawlerConfig = this.crawlerConfigCache;
                    if (crawlerConfig == null) {
                        try {
                            crawlerConfig = this.crawlerConfigurationFileAdministrator.readPageContent();
                        } catch (IOException | MatrixException e) {
                            throw new RuntimeException("An error happened while reading crawler configuration: " + e.getMessage(), e);
                        }
                        assertCrawlerConfigIsValid(crawlerConfig);
                        setCrawlerConfigCache(crawlerConfig);
                    }
                }
            }
        }
        // Returning a copy keeps callers from mutating the shared cached object.
        return crawlerConfig.copy();
    }


    /**
     * Works exactly like getCrawlerConfiguration, but with the logging page, validator, lock and
     * cache.
     */
    @Override
    public LoggingConfiguration getLoggingConfiguration(boolean forceRefresh) {

        LoggingConfiguration loggingConfig = null;

        if (forceRefresh) {
            synchronized(this.loggingConfigCacheLock) {
                try {
                    loggingConfig = loggingConfigurationFileAdministrator.readPageContent();
                } catch (IOException | MatrixException e) {
                    throw new RuntimeException("An error happened while reading logging configuration: " + e.getMessage(), e);
                }
                assertLoggingConfigIsValid(loggingConfig);
                setLoggingConfigCache(loggingConfig);
                return loggingConfig.copy();
            }
        }
        else {
            loggingConfig = this.loggingConfigCache;
            if (loggingConfig == null) {
                synchronized(this.loggingConfigCacheLock) {
                    loggingConfig = this.loggingConfigCache;
                    if (loggingConfig == null) {
                        try {
                            loggingConfig = this.loggingConfigurationFileAdministrator.readPageContent();
                        } catch (IOException | MatrixException e) {
                            throw new RuntimeException("An error happened while reading logging configuration: " + e.getMessage(), e);
                        }
                        assertLoggingConfigIsValid(loggingConfig);
                        setLoggingConfigCache(loggingConfig);
                    }
                }
            }
        }
        return loggingConfig.copy();
    }

    /**
     * Validation and copying happen before the lock is taken, so a bad argument throws without
     * touching the page or the cache. The cache is replaced only after the page write succeeds, so
     * a failed write leaves the old cached value in place. Holding the lock keeps this write from
     * interleaving with a forced refresh.
     */
    @Override
    public void setCrawlerConfiguration(CrawlerConfiguration crawlerConfiguration) {

        assertCrawlerConfigIsValid(crawlerConfiguration);

        // Copying first means later changes the caller makes to its own object never reach the
        // page or the cache.
        final CrawlerConfiguration toSet = crawlerConfiguration.copy();

        synchronized(this.crawlerConfigCacheLock) {
            try {
                this.crawlerConfigurationFileAdministrator.writePageContent(toSet);
                LOGGER.info("Crawler configuration written to page '{}'", this.crawlerConfigurationFileAdministrator.getPageName());
                setCrawlerConfigCache(toSet);
            } catch (IOException | MatrixException e) {
                throw new RuntimeException("An error happened while writing crawler configuration: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Same rules as setCrawlerConfiguration, applied to the logging page, validator, lock and
     * cache.
     */
    @Override
    public void setLoggingConfiguration(LoggingConfiguration loggingConfiguration) {

        assertLoggingConfigIsValid(loggingConfiguration);

        final LoggingConfiguration toSet = loggingConfiguration.copy();

        synchronized(this.loggingConfigCacheLock) {
            try {
                this.loggingConfigurationFileAdministrator.writePageContent(toSet);
                LOGGER.info("Logging configuration written to page '{}'", this.loggingConfigurationFileAdministrator.getPageName());
                setLoggingConfigCache(toSet);
            } catch (IOException | MatrixException e) {
                throw new RuntimeException("An error happened while writing logging configuration: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Each deletion is attempted separately and failures are only logged, so one failing page does
     * not stop the others. The caches are not cleared, so previously cached values are still
     * returned until a forced refresh or a set.
     */
    public void deleteAllPages() {
        try {
            this.pkgConfigurationFileAdministrator.deletePage();
        }
        catch (IOException | MatrixException e) {
            LOGGER.error("An error happened while deleting pkg configuration page '{}': '{}'", pkgConfigurationFileAdministrator.getPageName(), e.getMessage(), e);
        }
        try {
            this.crawlerConfigurationFileAdministrator.deletePage();
        }
        catch (IOException | MatrixException e) {
            LOGGER.error("An error happened while deleting crawler configuration page '{}': '{}'", crawlerConfigurationFileAdministrator.getPageName(), e.getMessage(), e);
        }
        try {
            this.loggingConfigurationFileAdministrator.deletePage();
        }
        catch (IOException | MatrixException e) {
            LOGGER.error("An error happened while deleting logging configuration page '{}': '{}'", loggingConfigurationFileAdministrator.getPageName(), e.getMessage(), e);
        }
    }


    //--------------------------------------- private ---------------------------------------------------------

    /**
     * Replaces the cached crawler configuration; called while holding the crawler cache lock.
     */
    private void setCrawlerConfigCache(CrawlerConfiguration newCrawlerConfiguration) {
        LOGGER.debug("Update crawler configuration cache");
        this.crawlerConfigCache = newCrawlerConfiguration;
    }


    /**
     * Replaces the cached logging configuration; called while holding the logging cache lock.
     */
    private void setLoggingConfigCache(LoggingConfiguration newLoggingConfiguration) {
        LOGGER.debug("Update logging configuration cache");
        this.loggingConfigCache = newLoggingConfiguration;
    }



    /**
     * Rejects null before the validator runs, with a message naming crawlerConfig. A new validator
     * is created on each call.
     */
    private static final void assertCrawlerConfigIsValid(CrawlerConfiguration crawlerConfiguration) {
        Objects.requireNonNull(crawlerConfiguration, "crawlerConfig");
        EcoObjectHelper.validateAndThrowOnError(new Validator.CrawlerConfigurationValidator(), crawlerConfiguration, "Invalid crawler configuration");
    }

    
    /**
     * Same checks as assertCrawlerConfigIsValid, for the logging configuration.
     */
    private static final void assertLoggingConfigIsValid(LoggingConfiguration loggingConfig) {
        Objects.requireNonNull(loggingConfig, "loggingConfig");
        EcoObjectHelper.validateAndThrowOnError(new Validator.LoggingConfigurationValidator(), loggingConfig, "Invalid logging configuration");
    }

    
    
    /**
     * A missing page, any read failure, or a stored pkg that differs from the expected name
     * (including null) counts as invalid. The constructor then wipes and rewrites the pages
     * instead of failing.
     */
    private final boolean hasValidPkg(String expectedPkgName) {
        if (!this.pkgConfigurationFileAdministrator.pageExists()) {
            return false;
        }
        try {
            PkgConfiguration pkgConfig = pkgConfigurationFileAdministrator.readPageContent();
            return expectedPkgName.equals(pkgConfig.getPkg());
        }
        catch(MatrixException | IOException e) {
            return false;
        }
    }
    
}
