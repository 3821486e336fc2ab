/*
 * Derives the crawler's working directories from the catalina.base and java.io.tmpdir system
 * properties, and from MX_TRACE_FILE_PATH in the cloud. All paths are fixed at construction, and
 * the getters only resolve or return them. Tenant database access and upgrade status are not
 * offered here and throw, so the cloud and on-premise environments wrap this class and supply
 * those parts.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BaseThreedSpaceCrawlerEnvironment implements ICrawlerEnvironment {
    protected static final String BASE_DIR_NAME = "er-crawler";
    protected static final String CATALINA_LOGS_DIR = "logs";
    private static final String ENV_VAR_MX_TRACE_FILE_PATH = "MX_TRACE_FILE_PATH";
    private final boolean isCloudEnvironment;
    private final String containerId;
    private final Path logDirPath;
    private final Path tmpDirPath;
    
    public BaseThreedSpaceCrawlerEnvironment(final boolean isCloudEnvironment) {
        this.isCloudEnvironment = isCloudEnvironment;

        // A missing or empty catalina.base fails construction before any path is built.
        String catalinaBase = System.getProperty("catalina.base");
        if((catalinaBase == null) || catalinaBase.isEmpty()) {
            throw new IllegalStateException("Can't create 3DSpace ER crawler environment, "
                    + "catalina.base property is not set");
        }
        // The 64-character SHA-256 hex of catalina.base keeps apart the storage of container
        // instances that share one temp directory. For example, with java.io.tmpdir set to /tmp,
        // storage is /tmp/er-crawler/<hash>.
        this.containerId = Hashing.sha256().hashString(catalinaBase, StandardCharsets.UTF_8).toString();
        this.tmpDirPath = Paths.get(System.getProperty("java.io.tmpdir"));
        if(isCloudEnvironment) {
            // MX_TRACE_FILE_PATH is the folder log files are written in
            final String mxTraceFilePathStr = System.getenv(ENV_VAR_MX_TRACE_FILE_PATH);
            if (mxTraceFilePathStr == null || mxTraceFilePathStr.isEmpty()) {
                throw new IllegalStateException("Can't create 3DSpace crawler environment," 
                        + " " + ENV_VAR_MX_TRACE_FILE_PATH + " environment variable is not set or available");
            }
            // Gives <MX_TRACE_FILE_PATH>/er-crawler/<LOG component directory name>.
            this.logDirPath = Path.of(mxTraceFilePathStr)
                    .resolve(BASE_DIR_NAME)
                    .resolve(ERCrawlerConstants.Crawler.DataDir.Component.LOG.getDirName());
        } else {
            // On-premise logs go to <catalina.base>/logs/er-crawler.
            this.logDirPath = Path.of(catalinaBase)
                    .resolve(CATALINA_LOGS_DIR)
                    .resolve(BASE_DIR_NAME);
        }
    }

    @Override
    public Path getStorageDirPath() {
        return this.tmpDirPath.resolve(BASE_DIR_NAME).resolve(this.containerId);
    }

    @Override
    public Path getDataSetsRootDirPath() {
        // All containers share one dataset directory under er-crawler, with the container hash as
        // the last segment. In storage, by contrast, the hash follows er-crawler directly.
        return this.tmpDirPath.resolve(BASE_DIR_NAME)
                .resolve(ERCrawlerConstants.Crawler.DataDir.Component.DATASETS.getDirName())
                .resolve(this.containerId);
    }

    @Override
    public Path getLogDirPath() {
        return this.logDirPath;
    }

    @Override
    public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
        throw new UnsupportedOperationException("not available");
    }
    
    @Override
    public boolean isCloudEnvironment() {
        return this.isCloudEnvironment;
    }

    @Override
    public boolean hasUpgradeStatus() {
        throw new UnsupportedOperationException("not available");
    }
}
