/*
 * Builds the cloud crawler environment on top of a cloud BaseThreedSpaceCrawlerEnvironment, which
 * supplies the directory paths and the cloud flag. The constructor reads the passport URL, the
 * security step flag and the registry URL through EnvironmentHelper, using a tenant database
 * context factory on localhost. It then points the shared RegistryClient instance at the registry
 * URL and loads pod messaging info from the global tenant database. Upgrade status depends only on
 * whether the pod definition name is in a fixed set. A missing passport or registry value fails
 * construction, but a failed pod messaging load does not.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.dassault_systemes.registry.client.RegistryClient;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.service.impl.util.EnvironmentHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnCloudThreedSpaceCrawlerEnvironment implements ICrawlerEnvironment {
    private static final Logger LOGGER = LoggerFactory.getLogger(OnCloudThreedSpaceCrawlerEnvironment.class);
    private static final String DB_CONTEXT_URL = "localhost";
    private static final String ENV_VAR_REGISTRY_URL = "REGISTRY_URL";
    private static final String ENV_VAR_PASSPORT_URL = "PASSPORT_URL";
    private static final String ENV_VAR_IS_SECURITY_STEP_2 = "isSecStep2";
    
    /**
     * Pod definition names are matched exactly, case-sensitive.
     */
    private static final Set<String> POD_WITH_UPGRADE_STATUS;
    static {
        Set<String> podWithUpgradeStatus = new HashSet<>();
        podWithUpgradeStatus.add("EV6MTNDB");
        podWithUpgradeStatus.add("EV6MTNDBACAD");
        POD_WITH_UPGRADE_STATUS = Collections.unmodifiableSet(podWithUpgradeStatus);
    }
    
    private final BaseThreedSpaceCrawlerEnvironment baseEnvironment;
    private final TenantDatabaseContextFactory tenantDbContextFactory;
    private final RegistryClient registryClient;
    private final PodMessagingInfo podMessagingInfo;
    private final boolean hasUpgradeStatus;
    private final boolean useSecurityStep2;
    
    public OnCloudThreedSpaceCrawlerEnvironment(final BaseThreedSpaceCrawlerEnvironment baseEnvironment,
            final String podDefName) {
        this.baseEnvironment = Objects.requireNonNull(baseEnvironment, "baseEnvironment");
        Strings.requireNotNullOrEmpty(podDefName, "podDefName");
        // Directory paths are forwarded to the base, so it must be the cloud one, whose log path
        // comes from MX_TRACE_FILE_PATH.
        if(!baseEnvironment.isCloudEnvironment()) {
            throw new IllegalStateException("Invalid base environment: not cloud specific");
        }
        // Created before any variable is read, because EnvironmentHelper.loadVariable takes this
        // factory.
        this.tenantDbContextFactory = new TenantDatabaseContextFactory(DB_CONTEXT_URL);

        // Retrieve PASSPORT_URL environment variable
        final URL passportUrl;
        // The passport URL is checked before the registry URL, so when both are missing the
        // passport error is the one reported. A value that is present but cannot be parsed becomes
        // an IllegalStateException naming the variable.
        try {
            final String passportUrlStr = EnvironmentHelper.loadVariable(LOGGER, tenantDbContextFactory, ENV_VAR_PASSPORT_URL);
            if (passportUrlStr == null || passportUrlStr.isEmpty()) {
                throw new IllegalStateException("Can't create 3DSpace crawler environment,"
                        + " " + ENV_VAR_PASSPORT_URL + " environment variable is not set or available");
            }
            passportUrl = new URL(passportUrlStr);
        } catch (final MalformedURLException e) {
            throw new IllegalStateException("URL provided in environment variable '" + ENV_VAR_PASSPORT_URL
                + "' is not valid: '" + e.getMessage() + "'", e);
        }

        // Boolean.parseBoolean returns true only for "true" in any letter case. A missing value or
        // any other text gives false.
        this.useSecurityStep2 = Boolean.parseBoolean(
                EnvironmentHelper.loadVariable(LOGGER, this.getTenantDatabaseContextFactory(), ENV_VAR_IS_SECURITY_STEP_2));

        this.hasUpgradeStatus = POD_WITH_UPGRADE_STATUS.contains(podDefName);
        final String registryUrl = EnvironmentHelper.loadVariable(LOGGER, tenantDbContextFactory, ENV_VAR_REGISTRY_URL);
        if(registryUrl == null || registryUrl.isEmpty()) {
            throw new IllegalStateException("Can't create 3DSpace crawler environment,"
                    + " "+ENV_VAR_REGISTRY_URL+" environment variable is not set or available");
        }
        // set registry client singleton url
        final RegistryClient currRegistryClient = RegistryClient.getInstance();
        currRegistryClient.setUrl(registryUrl);
        LOGGER.info("RegistryClient initialized with URL '{}'", registryUrl);
        this.registryClient = currRegistryClient;
        
        // load pod messaging infos
        this.podMessagingInfo = loadPodMessagingInfo(tenantDbContextFactory, passportUrl, podDefName);
    }
    
    @Override
    public Path getStorageDirPath() {
        return this.baseEnvironment.getStorageDirPath();
    }

    @Override
    public Path getDataSetsRootDirPath() {
        return this.baseEnvironment.getDataSetsRootDirPath();
    }

    @Override
    public Path getLogDirPath() {
        return this.baseEnvironment.getLogDirPath();
    }

    @Override
    public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
        // Unlike the path getters, this does not forward to the base, which throws for this call.
        return this.tenantDbContextFactory;
    }

    @Override
    public boolean isCloudEnvironment() {
        return this.baseEnvironment.isCloudEnvironment();
    }

    @Override
    public boolean hasUpgradeStatus() {
        return this.hasUpgradeStatus;
    }

    public boolean useSecurityStep2() {
        return useSecurityStep2;
    }

    public RegistryClient getRegistryClient() {
        return this.registryClient;
    }

    /**
     * May be null when loading failed at construction.
     */
    public PodMessagingInfo getPodMessagingInfo() {
        return this.podMessagingInfo;
    }
    
    private static final PodMessagingInfo loadPodMessagingInfo(final TenantDatabaseContextFactory tenantDbContextFactory,
            final URL passportUrl, final String podDefName) {
        // Try-with-resources closes the global tenant context whether loading succeeds or fails.
        try(
            final TenantDatabaseContext db = tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)){
            PodMessagingInfo podMessagingInfo = PodMessagingInfo.load(db, passportUrl, podDefName);
            // The log lists podId, messagingUrl and messagingService between braces, one per line,
            // each indented with a tab.
            final StringBuilder sb = new StringBuilder()
                .append("\t").append("podId='").append(podMessagingInfo.getPodId()).append("'")
                    .append(System.lineSeparator())
                .append("\t").append("messagingUrl='").append(podMessagingInfo.getMessagingUrl()).append("'")
                    .append(System.lineSeparator())
                .append("\t").append("messagingService='").append(podMessagingInfo.getMessagingService()).append("'")
                    .append(System.lineSeparator());
            LOGGER.info("Loaded pod messaging infos from DB {{}{}{}}", 
                    System.lineSeparator(), sb.toString(), System.lineSeparator());
            return podMessagingInfo;
        }catch(final Exception e) {
            // pod messaging infos are optional: on any failure, go on without them
            LOGGER.debug("An error happened while loading pod messaging infos from DB: '{}'", e.getMessage(), e);
            return null;
        }
    }
}
