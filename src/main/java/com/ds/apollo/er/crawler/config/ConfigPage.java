/*
 * Names the three JSON configuration pages the crawler keeps, each carrying a page name, a
 * description and a MIME type that are checked when the constants are built.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.util.Strings;

public enum ConfigPage {

    PKG_CONFIG("er-crawler_config_pkg.json", "ER Crawler config package", "application/json"),

    CRAWLER_CONFIG("er-crawler_config.json", "ER Crawler crawl configuration", "application/json"),

    LOGGING_CONFIG("er-crawler_logging.json", "ER Crawler logging configuration", "application/json");

    private final String name;
    private final String description;
    private final String mimeType;
    
    /**
     * Each value goes through Strings.requireNotNullOrEmpty before being stored.
     * ConfigurationManager passes each constant, together with a page-name prefix, to a
     * PageObjectAdministrator.
     */
    private ConfigPage(String name, String description, String mimeType) {
        this.name = Strings.requireNotNullOrEmpty(name, "name");
        this.description = Strings.requireNotNullOrEmpty(description, "description");
        this.mimeType = Strings.requireNotNullOrEmpty(mimeType, "mimeType");
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }
    
    public String getMimeType() {
        return this.mimeType;
    }

}
