package com.ds.apollo.er.crawler.supplemental;

/**
 * Read-only view of the supplemental configuration that an on-premise installation provides.
 */
public interface ISupplementalConfigurationRO {

    String getStorageDirPath();

    boolean isDisableCasSessionValidation();

    String getCrawlUser();

    /**
     * Encrypted with the key of getKeyPath(), or plain.
     */
    String getCrawlPassword();

    String getCrawlRole();

    /**
     * Path of the key that the encrypted passwords need.
     */
    String getKeyPath();

    String getCloudRegistryUrl();

    String getCloudTenantName();

    String getCloudClmAgentId();

    /**
     * Encrypted with the key of getKeyPath(), or plain.
     */
    String getCloudClmAgentPassword();

    /**
     * Null when the JVM's default trust store is to be used.
     */
    String getCloudTrustStorePath();

    /**
     * May be null; the trust store is then loaded without a password.
     */
    String getCloudTrustStorePassword();
}
