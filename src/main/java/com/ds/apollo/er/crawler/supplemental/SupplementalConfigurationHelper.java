/*
 * Loads the supplemental configuration from a Java properties file and builds the TLS context used
 * toward the cloud. readFromEnvironment gets the file path from
 * EnvironmentHelper.readProcessVariable, reads the file as UTF-8 into a Properties object and
 * wraps it in a private read-only view whose getters look up fixed keys. createCloudSSLContext
 * takes such a view and returns either the JVM's default context or one that trusts the configured
 * trust store. Both methods report their failures as IllegalStateException.
 */
package com.ds.apollo.er.crawler.supplemental;

import com.ds.apollo.er.crawler.service.impl.util.EnvironmentHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SupplementalConfigurationHelper {

    /**
     * Names the properties file, as a JVM system property or else an environment variable.
     */
    public static final String ENV_VAR_SUPPLEMENTAL_CONFIG_PATH = "ER_CRAWLER_SUPPLEMENTAL_CONFIG";

    public static ISupplementalConfigurationRO readFromEnvironment() {
        final String path = EnvironmentHelper.readProcessVariable(ENV_VAR_SUPPLEMENTAL_CONFIG_PATH);
        // An empty value is treated like an unset one, so the error names the variable instead of
        // failing later on an empty path.
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("Can't read supplemental configuration, " + ENV_VAR_SUPPLEMENTAL_CONFIG_PATH + " is not set");
        }
        final Properties properties = new Properties();
        // Loading through a UTF-8 Reader rather than Properties.load(InputStream), which decodes
        // ISO-8859-1, keeps non-Latin-1 characters in values intact.
        try (Reader reader = Files.newBufferedReader(Path.of(path), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read supplemental configuration '" + path + "': " + e.getMessage(), e);
        }
        return new PropertiesSupplementalConfiguration(properties);
    }

    /**
     * Trusts the trust store that the configuration names, else what the JVM trusts by default.
     */
    public static SSLContext createCloudSSLContext(ISupplementalConfigurationRO config) {
        try {
            if (config.getCloudTrustStorePath() == null || config.getCloudTrustStorePath().isEmpty()) {
                return SSLContext.getDefault();
            }
            // A missing password is passed to KeyStore.load as null, which loads the store without
            // checking its integrity.
            final char[] password = config.getCloudTrustStorePassword() == null ? null : config.getCloudTrustStorePassword().toCharArray();
            // The file is read in the JVM's default keystore type, so a file in another format
            // fails while loading.
            final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(Path.of(config.getCloudTrustStorePath()))) {
                trustStore.load(in, password);
            }
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            // Only trust managers are supplied: null key managers mean no client certificate is
            // presented, and a null SecureRandom selects the default source.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Can't create cloud SSL context: " + e.getMessage(), e);
        }
    }

    /**
     * Each getter looks its key up on every call, and an absent key gives null.
     */
    private static final class PropertiesSupplementalConfiguration implements ISupplementalConfigurationRO {
        private final Properties properties;

        private PropertiesSupplementalConfiguration(Properties properties) {
            this.properties = properties;
        }

        @Override
        public String getStorageDirPath() {
            return this.properties.getProperty("storageDirPath");
        }

        @Override
        public boolean isDisableCasSessionValidation() {
            // Only the text true, in any letter case, gives true; an absent key or any other text
            // gives false.
            return Boolean.parseBoolean(this.properties.getProperty("disableCasSessionValidation"));
        }

        @Override
        public String getCrawlUser() {
            return this.properties.getProperty("crawlUser");
        }

        @Override
        public String getCrawlPassword() {
            return this.properties.getProperty("crawlPassword");
        }

        @Override
        public String getCrawlRole() {
            return this.properties.getProperty("crawlRole");
        }

        @Override
        public String getKeyPath() {
            return this.properties.getProperty("keyPath");
        }

        @Override
        public String getCloudRegistryUrl() {
            return this.properties.getProperty("cloudRegistryUrl");
        }

        @Override
        public String getCloudTenantName() {
            return this.properties.getProperty("cloudTenantName");
        }

        @Override
        public String getCloudClmAgentId() {
            return this.properties.getProperty("cloudClmAgentId");
        }

        @Override
        public String getCloudClmAgentPassword() {
            return this.properties.getProperty("cloudClmAgentPassword");
        }

        @Override
        public String getCloudTrustStorePath() {
            return this.properties.getProperty("cloudTrustStorePath");
        }

        @Override
        public String getCloudTrustStorePassword() {
            return this.properties.getProperty("cloudTrustStorePassword");
        }
    }

    private SupplementalConfigurationHelper() {
    }
}
