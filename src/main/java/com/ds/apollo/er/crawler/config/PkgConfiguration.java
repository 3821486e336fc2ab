package com.ds.apollo.er.crawler.config;

/**
 * The content of the package page: the name of the page layout the other pages were written in.
 */
public class PkgConfiguration {
    /**
     * Null until set.
     */
    private String pkg;

    public String getPkg() {
        return this.pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
}
