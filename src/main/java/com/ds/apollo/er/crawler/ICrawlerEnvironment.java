package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;

import java.nio.file.Path;

/**
 * Where the crawler runs: its directories, its host database access and what the platform offers.
 */
public interface ICrawlerEnvironment {

    Path getStorageDirPath();

    Path getDataSetsRootDirPath();

    Path getLogDirPath();

    TenantDatabaseContextFactory getTenantDatabaseContextFactory();

    boolean isCloudEnvironment();

    boolean hasUpgradeStatus();

    /**
     * Off unless an environment overrides it.
     */
    default boolean hasDisabledCasSessionValidation() {
        return false;
    }
}
