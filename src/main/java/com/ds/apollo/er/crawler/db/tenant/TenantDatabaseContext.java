/*
 * Wraps one connected host Context and forwards page existence checks, reads, writes, deletions
 * and variable lookups to it. It is AutoCloseable for use in try-with-resources, and close()
 * disconnects the wrapped context.
 */
package com.ds.apollo.er.crawler.db.tenant;

import matrix.db.Context;
import matrix.db.Page;
import matrix.util.MatrixException;

/**
 * A connected host session; close() disconnects it.
 */
public class TenantDatabaseContext implements AutoCloseable {
    private final Context context;

    /**
     * Package-private: TenantDatabaseContextFactory in this package passes in a context it has
     * already connected.
     */
    TenantDatabaseContext(Context context) {
        this.context = context;
    }

    public boolean pageExists(String name) throws MatrixException {
        return Page.exists(this.context, name);
    }

    public String readPage(String name) throws MatrixException {
        return Page.read(this.context, name);
    }

    /**
     * The description and MIME type are passed to the host along with the content, unchanged.
     */
    public void writePage(String name, String description, String mimeType, String content) throws MatrixException {
        Page.write(this.context, name, description, mimeType, content);
    }

    public void deletePage(String name) throws MatrixException {
        Page.delete(this.context, name);
    }

    /**
     * Null when the host has no such variable.
     */
    public String getVariable(String name) throws MatrixException {
        return this.context.getVariable(name);
    }

    @Override
    public void close() {
        this.context.disconnect();
    }
}
