/*
 * Stores one object of a fixed class as JSON in a named page of the global tenant's database,
 * using one Jackson ObjectMapper shared by all instances. The page name is the given prefix
 * followed by the ConfigPage's name, and writes also pass the ConfigPage's description and MIME
 * type. Each method opens its connection in try-with-resources, so the connection is closed on
 * return and nothing carries over from one call to the next.
 */
package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.config.ConfigPage;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Objects;

import matrix.util.MatrixException;

import org.slf4j.Logger;

/**
 * Keeps one object as the JSON content of one host page, each call on its own global tenant
 * connection.
 */
public class PageObjectAdministrator<T> {
    /**
     * Shared by all instances and never reconfigured after construction, which lets Jackson use it
     * from several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Logger logger;
    private final TenantDatabaseContextFactory tenantDbContextFactory;
    private final String pageName;
    private final ConfigPage page;
    private final Class<T> contentClass;

    public PageObjectAdministrator(Logger logger, TenantDatabaseContextFactory tenantDbContextFactory, String pageNamePrefix,
            ConfigPage page, Class<T> contentClass) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.tenantDbContextFactory = Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory");
        this.page = Objects.requireNonNull(page, "page");
        // The prefix is joined with no separator, so prefix A. and page name B give A.B.
        this.pageName = Objects.requireNonNull(pageNamePrefix, "pageNamePrefix") + page.getName();
        this.contentClass = Objects.requireNonNull(contentClass, "contentClass");
    }

    public String getPageName() {
        return this.pageName;
    }

    public boolean pageExists() {
        try (TenantDatabaseContext db = this.tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
            return db.pageExists(this.pageName);
        } catch (MatrixException e) {
            // Wrapped unchecked so that pageExists can return a plain boolean without a throws
            // clause.
            throw new RuntimeException("An error happened while checking page '" + this.pageName + "': " + e.getMessage(), e);
        }
    }

    public T readPageContent() throws MatrixException, IOException {
        try (TenantDatabaseContext db = this.tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
            // Jackson throws an IOException when the page content does not map onto contentClass.
            return MAPPER.readValue(db.readPage(this.pageName), this.contentClass);
        }
    }

    /**
     * Creates the page, or replaces its content.
     */
    public void writePageContent(T content) throws MatrixException, IOException {
        // Serialised before the connection is opened, so content that cannot be written as JSON
        // fails without touching the database.
        final String json = MAPPER.writeValueAsString(content);
        try (TenantDatabaseContext db = this.tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
            db.writePage(this.pageName, this.page.getDescription(), this.page.getMimeType(), json);
        }
        this.logger.debug("Page '{}' written", this.pageName);
    }

    /**
     * An absent page is no error.
     */
    public void deletePage() throws MatrixException, IOException {
        try (TenantDatabaseContext db = this.tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
            if (db.pageExists(this.pageName)) {
                db.deletePage(this.pageName);
                this.logger.debug("Page '{}' deleted", this.pageName);
            }
        }
    }
}
