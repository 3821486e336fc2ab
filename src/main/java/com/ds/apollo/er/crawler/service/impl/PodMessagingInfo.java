/*
 * Gathers four host variables that locate the pod's messaging service into one immutable value.
 * load reads them through the given TenantDatabaseContext in this order: pod id, URL, service,
 * factory. It stops at the first one that is null or empty, so a returned instance always holds
 * four non-empty strings. The passport URL and pod definition name are used only to identify the
 * pod in the failure message.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;

import java.net.URL;

import matrix.util.MatrixException;

/**
 * Where the pod's message bus is: its JNDI factory and URL, and the queue that answers credential
 * requests.
 */
public class PodMessagingInfo {
    private static final String VAR_POD_ID = "POD_ID";
    private static final String VAR_MESSAGING_URL = "MESSAGING_URL";
    private static final String VAR_MESSAGING_SERVICE = "MESSAGING_SERVICE";
    private static final String VAR_MESSAGING_FACTORY = "MESSAGING_FACTORY";

    private final String podId;
    private final String messagingUrl;
    private final String messagingService;
    private final String messagingFactory;

    private PodMessagingInfo(String podId, String messagingUrl, String messagingService, String messagingFactory) {
        this.podId = podId;
        this.messagingUrl = messagingUrl;
        this.messagingService = messagingService;
        this.messagingFactory = messagingFactory;
    }

    /**
     * Reads the host variables; a missing one throws.
     */
    static PodMessagingInfo load(TenantDatabaseContext db, URL passportUrl, String podDefName) throws MatrixException {
        // Arguments are evaluated left to right, so a missing MESSAGING_URL is reported before the
        // service and factory variables are read; a MatrixException from the database passes
        // straight out.
        return new PodMessagingInfo(
                loadVariable(db, VAR_POD_ID, passportUrl, podDefName),
                loadVariable(db, VAR_MESSAGING_URL, passportUrl, podDefName),
                loadVariable(db, VAR_MESSAGING_SERVICE, passportUrl, podDefName),
                loadVariable(db, VAR_MESSAGING_FACTORY, passportUrl, podDefName));
    }

    public String getPodId() {
        return this.podId;
    }

    public String getMessagingUrl() {
        return this.messagingUrl;
    }

    public String getMessagingService() {
        return this.messagingService;
    }

    public String getMessagingFactory() {
        return this.messagingFactory;
    }

    private static String loadVariable(TenantDatabaseContext db, String name, URL passportUrl, String podDefName) throws MatrixException {
        final String value = db.getVariable(name);
        // An empty value counts as missing, so MESSAGING_FACTORY set to an empty string throws
        // here instead of yielding an unusable factory name.
        if (value == null || value.isEmpty()) {
            throw new IllegalStateException("Missing variable '" + name + "' [podDefName='" + podDefName
                    + "', passportUrl='" + passportUrl + "']");
        }
        return value;
    }
}
