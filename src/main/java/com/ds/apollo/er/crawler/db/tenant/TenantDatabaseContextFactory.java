package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.ERCrawlerConstants;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Opens host connections for a tenant, with the crawl credentials when it has them, else as the
 * host's own session.
 */
public class TenantDatabaseContextFactory {
    private final String url;
    private final String user;
    private final String password;
    private final String role;

    /**
     * User, password and role are null, so the connection opens as the host's own session.
     */
    public TenantDatabaseContextFactory(String url) {
        this(url, null, null, null);
    }

    public TenantDatabaseContextFactory(String url, String user, String password, String role) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.role = role;
    }

    /**
     * The global tenant opens a connection with no tenant set.
     */
    public TenantDatabaseContext makeContext(String tenant) throws MatrixException {
        // Every call opens and connects a new Context, which the caller owns and must close. Any
        // tenant other than global, null included, is passed as it is.
        final Context context = new Context(this.url, this.user, this.password, this.role,
                ERCrawlerConstants.GLOBAL_TENANT.equals(tenant) ? null : tenant);
        context.connect();
        return new TenantDatabaseContext(context);
    }
}
