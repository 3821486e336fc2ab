package com.ds.apollo.er.crawler.service.impl;

/**
 * The account the crawler connects to the host database with.
 */
class CrawlCreds {
    /**
     * The fields hold whatever was given, null included. Nothing here checks them.
     */
    private final String username;
    private final String pw;
    private final String role;

    CrawlCreds(String username, String pw, String role) {
        this.username = username;
        this.pw = pw;
        this.role = role;
    }

    String getUsername() {
        return this.username;
    }

    String getPw() {
        return this.pw;
    }

    String getRole() {
        return this.role;
    }
}
