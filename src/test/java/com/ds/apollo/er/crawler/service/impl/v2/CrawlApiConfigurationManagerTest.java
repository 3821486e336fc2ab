/*
 * Exercises the default configuration manager over pages stored in an on-premise environment. It
 * checks that defaults are written on first read, that unforced reads are served from the
 * manager's cache while forced reads go to storage, and that a package page of another version
 * resets everything. It also checks that invalid configurations are refused, that getters hand out
 * copies, and how the tenant crawl list is kept. One environment serves the whole class, and pages
 * are deleted before each test so every test starts from defaults.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.TestSupport;
import com.ds.apollo.er.crawler.config.ConfigPage;
import com.ds.apollo.er.crawler.config.PkgConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.VoidCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.TenantCrawlConfiguration;
import com.ds.apollo.er.crawler.util.PageObjectAdministrator;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class CrawlApiConfigurationManagerTest {
    @TempDir
    static Path dir;
    static ICrawlerEnvironment env;
    CrawlApiConfigurationManager manager;

    @BeforeAll
    static void environment() throws Exception {
        // Built once for all tests. Its properties stay set until @AfterAll.
        env = TestSupport.onPremiseEnvironment(dir);
    }

    @AfterAll
    static void clear() {
        TestSupport.clearProperties();
    }

    @BeforeEach
    void freshPages() {
        // One manager deletes the stored pages and a new one is created, so the manager under test
        // has no cache from earlier reads.
        CrawlApiConfigurationManagers.newDefaultCrawlApiConfigurationManager(env).deleteAllPages();
        manager = CrawlApiConfigurationManagers.newDefaultCrawlApiConfigurationManager(env);
    }

    @Test
    void writesDefaultsThenServesCachedAndForcedReadsOfStoredPages() {
        // The expected defaults are 2 parallel crawl jobs and 4 loggers.
        assertEquals(2, manager.getCrawlerConfiguration(false).getNbParallelCrawlJobs());
        assertEquals(4, manager.getLoggingConfiguration(false).getLoggers().size());

        // A separate manager writes 7 to the same stored page.
        final CrawlApiConfigurationManager second = CrawlApiConfigurationManagers.newDefaultCrawlApiConfigurationManager(env);
        final CrawlerConfiguration changed = second.getCrawlerConfiguration(false);
        changed.setNbParallelCrawlJobs(7);
        second.setCrawlerConfiguration(changed);

        // The first manager still returns its cached 2 until a forced read fetches the stored 7. A
        // new manager has no cache, so it sees 7 without forcing.
        assertEquals(2, manager.getCrawlerConfiguration(false).getNbParallelCrawlJobs());
        assertEquals(7, manager.getCrawlerConfiguration(true).getNbParallelCrawlJobs());
        assertEquals(7, CrawlApiConfigurationManagers.newDefaultCrawlApiConfigurationManager(env).getCrawlerConfiguration(false).getNbParallelCrawlJobs());
    }

    @Test
    void packagePageOfAnotherVersionResetsThePages() throws Exception {
        final CrawlerConfiguration changed = manager.getCrawlerConfiguration(false);
        changed.setNbParallelCrawlJobs(7);
        manager.setCrawlerConfiguration(changed);
        final PkgConfiguration otherPkg = new PkgConfiguration();
        // A package name differing by the "_2" suffix stands for a page written by another
        // version.
        otherPkg.setPkg(CrawlerConfiguration.class.getPackage().getName() + "_2");
        new PageObjectAdministrator<>(LoggerFactory.getLogger(getClass()), env.getTenantDatabaseContextFactory(), "",
                ConfigPage.PKG_CONFIG, PkgConfiguration.class).writePageContent(otherPkg);

        // After the foreign package page, a new manager is expected to reset to defaults, so the
        // stored 7 is lost and 2 comes back.
        assertEquals(2, CrawlApiConfigurationManagers.newDefaultCrawlApiConfigurationManager(env).getCrawlerConfiguration(true).getNbParallelCrawlJobs());
    }

    @Test
    void invalidConfigurationsAreRefusedAndCallersOnlyGetCopies() {
        final CrawlerConfiguration crawlerConfig = manager.getCrawlerConfiguration(false);
        crawlerConfig.setNbDataLoaderThreads(0);
        assertThrows(IllegalArgumentException.class, () -> manager.setCrawlerConfiguration(crawlerConfig));
        // Restoring a valid thread count makes the next refusal depend on the negative interval
        // alone.
        crawlerConfig.setNbDataLoaderThreads(1);
        crawlerConfig.setIncrementalCrawlIntervalInMilli(-1L);
        assertThrows(IllegalArgumentException.class, () -> manager.setCrawlerConfiguration(crawlerConfig));
        // A forced read still shows the default 1000 ms, so neither refused set changed storage.
        assertEquals(1000L, manager.getCrawlerConfiguration(true).getIncrementalCrawlIntervalInMilli());

        final LoggingConfiguration loggingConfig = manager.getLoggingConfiguration(false);
        loggingConfig.getLoggers().get(0).setLevel(null);
        assertThrows(IllegalArgumentException.class, () -> manager.setLoggingConfiguration(loggingConfig));
        // Adding to the returned list must affect neither the cached nor the stored configuration:
        // both reads still give 4 loggers.
        loggingConfig.getLoggers().add(new LoggerConfiguration().withName(""));
        assertEquals(4, manager.getLoggingConfiguration(false).getLoggers().size());
        assertEquals(4, manager.getLoggingConfiguration(true).getLoggers().size());
    }

    @Test
    void registeringTheSameTenantAndActivityReplacesTheEntry() {
        manager.registerOrUpdateTenantCrawlConfiguration(tenantConfig("t1", "crawl"));
        manager.registerOrUpdateTenantCrawlConfiguration(tenantConfig("t2", "crawl"));
        final TenantCrawlConfiguration replacement = tenantConfig("t1", "crawl");
        // Registering the same tenant and activity again removes the old entry and appends the new
        // one, so the order becomes t2, t1.
        manager.registerOrUpdateTenantCrawlConfiguration(replacement);

        final List<TenantCrawlConfiguration> configs = manager.getTenantCrawlConfigurationList().getConfigurations();
        assertEquals(List.of("t2", "t1"), configs.stream().map(TenantCrawlConfiguration::getTenant).toList());
        assertEquals(replacement, configs.get(1));
    }

    @Test
    void unregisteringAnUnknownPairOrRegisteringAnInvalidConfigurationLeavesTheList() {
        assertThrows(UnknownTenantCrawlConfigurationException.class, () -> manager.unregisterTenantCrawlConfiguration("t1", "crawl"));
        manager.registerOrUpdateTenantCrawlConfiguration(tenantConfig("t1", "crawl"));
        // An entry matches only when both tenant and activity agree, so "t1" with another activity
        // is unknown.
        assertThrows(UnknownTenantCrawlConfigurationException.class, () -> manager.unregisterTenantCrawlConfiguration("t1", "other"));
        final TenantCrawlConfiguration invalid = tenantConfig("t2", "crawl");
        // A configuration with no endpoint is refused, and the list stays at one entry.
        invalid.getCrawlConfiguration().setCrawlEndPointConfiguration(null);
        assertThrows(IllegalArgumentException.class, () -> manager.registerOrUpdateTenantCrawlConfiguration(invalid));
        assertEquals(1, manager.getTenantCrawlConfigurationList().getConfigurations().size());

        manager.unregisterTenantCrawlConfiguration("t1", "crawl");
        // Removing the last entry leaves an empty list, not null.
        assertEquals(List.of(), manager.getTenantCrawlConfigurationList().getConfigurations());
    }

    /**
     * Builds the smallest configuration the manager accepts: a tenant, an activity and a void
     * endpoint.
     */
    private static TenantCrawlConfiguration tenantConfig(String tenant, String activity) {
        final CrawlConfiguration crawlConfig = new CrawlConfiguration();
        crawlConfig.setCrawlEndPointConfiguration(new VoidCrawlEndPointConfiguration());
        final TenantCrawlConfiguration config = new TenantCrawlConfiguration();
        config.setTenant(tenant);
        config.setActivity(activity);
        config.setCrawlConfiguration(crawlConfig);
        return config;
    }
}
