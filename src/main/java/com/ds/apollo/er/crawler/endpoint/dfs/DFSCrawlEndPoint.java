package com.ds.apollo.er.crawler.endpoint.dfs;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Strings;

import java.net.URL;
import java.util.Objects;

import javax.net.ssl.SSLContext;

/**
 * Sends what is crawled to an index unit of a Data Factory server, signed in either through a
 * passport (its URL, user and password) or as a CLM agent (its id and password).
 */
public class DFSCrawlEndPoint implements ICrawlEndPoint {
    private final String indexUnitName;
    private final URL serverUrl;
    private final URL passportUrl;
    private final String username;
    private final String password;
    /**
     * Null except when the third public constructor is used.
     */
    private final SSLContext sslContext;

    /**
     * Passport sign-in: passportUrl must not be null, and no SSL context is kept.
     */
    public DFSCrawlEndPoint(String indexUnitName, URL serverUrl, URL passportUrl, String passportUser, String passportPassword) {
        this(indexUnitName, serverUrl, Objects.requireNonNull(passportUrl, "passportUrl"), passportUser, passportPassword, null);
    }

    /**
     * CLM agent sign-in without an SSL context. passportUrl stays null.
     */
    public DFSCrawlEndPoint(String indexUnitName, URL serverUrl, String clmAgentId, String clmAgentPassword) {
        this(indexUnitName, serverUrl, null, clmAgentId, clmAgentPassword, null);
    }

    /**
     * CLM agent sign-in with an SSL context, which must not be null.
     */
    public DFSCrawlEndPoint(String indexUnitName, URL serverUrl, String clmAgentId, String clmAgentPassword, SSLContext sslContext) {
        this(indexUnitName, serverUrl, null, clmAgentId, clmAgentPassword, Objects.requireNonNull(sslContext, "sslContext"));
    }

    /**
     * indexUnitName and username go through Strings.requireNotNullOrEmpty. password is only
     * checked against null, so an empty password passes.
     */
    private DFSCrawlEndPoint(String indexUnitName, URL serverUrl, URL passportUrl, String username, String password, SSLContext sslContext) {
        this.indexUnitName = Strings.requireNotNullOrEmpty(indexUnitName, "indexUnitName");
        this.serverUrl = Objects.requireNonNull(serverUrl, "serverUrl");
        this.passportUrl = passportUrl;
        this.username = Strings.requireNotNullOrEmpty(username, "username");
        this.password = Objects.requireNonNull(password, "password");
        this.sslContext = sslContext;
    }

    public URL getServerUrl() {
        return this.serverUrl;
    }

    /**
     * Null for a CLM agent.
     */
    public URL getPassportUrl() {
        return this.passportUrl;
    }

    /**
     * The passport user, or the CLM agent id.
     */
    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }
}
