/*
 * Builds the on-premise crawler environment from a non-cloud BaseThreedSpaceCrawlerEnvironment and
 * a supplemental configuration read from the environment at construction. The configuration
 * supplies the crawl database credentials for a tenant database context factory on localhost, the
 * storage directory and the CAS session validation flag. Only the log directory and the cloud flag
 * come from the base. Upgrade status is always false here.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.supplemental.ISupplementalConfigurationRO;
import com.ds.apollo.er.crawler.supplemental.SupplementalConfigurationHelper;
import com.ds.apollo.er.crawler.util.CryptoHelper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnPremiseThreedSpaceCrawlerEnvironment implements ICrawlerEnvironment {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnPremiseThreedSpaceCrawlerEnvironment.class);
    private static final String DB_CONTEXT_URL = "localhost";

    private final BaseThreedSpaceCrawlerEnvironment baseEnvironment;
    private final TenantDatabaseContextFactory tenantDbContextFactory;
    private final ISupplementalConfigurationRO supplementalConfig;
    private final Path dataSetsRootDirPath;
    private final Path storageDirPath;

    public OnPremiseThreedSpaceCrawlerEnvironment(final BaseThreedSpaceCrawlerEnvironment baseEnvironment) {
        this.baseEnvironment = Objects.requireNonNull(baseEnvironment, "baseEnvironment");
        // The log directory comes from the base and must be the catalina.base one, so a cloud base
        // is rejected.
        if (baseEnvironment.isCloudEnvironment()) {
            throw new IllegalStateException("Invalid base environment: cloud specific");
        }

        this.supplementalConfig = SupplementalConfigurationHelper.readFromEnvironment();
        // Credentials are resolved first because the factory takes them at construction.
        final CrawlCreds crawlCreds = readCrawlCreds(this.supplementalConfig);
        this.tenantDbContextFactory = new TenantDatabaseContextFactory(DB_CONTEXT_URL,
                crawlCreds.getUsername(),
                crawlCreds.getPw(),
                crawlCreds.getRole());

        this.storageDirPath = Paths.get(this.supplementalConfig.getStorageDirPath());
        // Unlike in the base environment, the dataset root sits directly under the configured
        // storage directory, with no per-container hash: <storage>/<DATASETS directory name>.
        this.dataSetsRootDirPath = this.storageDirPath
                .resolve(ERCrawlerConstants.Crawler.DataDir.Component.DATASETS.getDirName());
    }
    
    @Override
    public boolean hasDisabledCasSessionValidation() {
        return this.supplementalConfig.isDisableCasSessionValidation();
    }

    @Override
    public Path getStorageDirPath() {
        return this.storageDirPath;
    }

    @Override
    public Path getDataSetsRootDirPath() {
        return this.dataSetsRootDirPath;
    }

    @Override
    public Path getLogDirPath() {
        return this.baseEnvironment.getLogDirPath();
    }

    @Override
    public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
        return this.tenantDbContextFactory;
    }

    @Override
    public boolean isCloudEnvironment() {
        return this.baseEnvironment.isCloudEnvironment();
    }

    @Override
    public boolean hasUpgradeStatus() {
        return false; // this information is SaaS specific
    }

    /**
     * Returns the configuration object read once at construction.
     */
    public ISupplementalConfigurationRO getSupplementalConfiguration() {
        return this.supplementalConfig;
    }
    
    /**
     * Decrypts the configured crawl password with the key file at getKeyPath. If anything in that
     * throws, the stored password is passed on unchanged. Only the exception message is logged,
     * not the password or the stack trace.
     */
    private static CrawlCreds readCrawlCreds(final ISupplementalConfigurationRO supplementalConfig) {
        try {
            return new CrawlCreds(
                    supplementalConfig.getCrawlUser(),
                    CryptoHelper.decrypt(supplementalConfig.getCrawlPassword(), Path.of(supplementalConfig.getKeyPath())),
                    supplementalConfig.getCrawlRole());
        } catch (final Exception e) {
            LOGGER.error("An error happened while decrypting crawl creds, let's try to use it as-is: '{}'",
                    e.getMessage());
            return new CrawlCreds(
                    supplementalConfig.getCrawlUser(),
                    supplementalConfig.getCrawlPassword(),
                    supplementalConfig.getCrawlRole());
        }
    }
}
