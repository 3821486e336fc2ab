package com.ds.apollo.er.crawler.service.impl.util;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;

import org.slf4j.Logger;

public final class EnvironmentHelper {

    /**
     * A host variable, through a global tenant connection; null when it is unset or can't be read.
     */
    public static String loadVariable(Logger logger, TenantDatabaseContextFactory tenantDbContextFactory, String name) {
        try (TenantDatabaseContext db = tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
            return db.getVariable(name);
        } catch (Exception e) {
            logger.error("An error happened while loading variable '{}': '{}'", name, e.getMessage(), e);
            return null;
        }
    }

    /**
     * The JVM system property of that name, else the process environment variable.
     */
    public static String readProcessVariable(String name) {
        // A system property wins over the environment variable, even when it is set to an empty
        // string.
        final String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }

    private EnvironmentHelper() {
    }
}
