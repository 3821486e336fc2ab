/*
 * Builds the crawl endpoint that a crawler writes to from a crawl endpoint configuration. `make`
 * checks its ids and the configuration, runs the validator, then hands the configuration to a
 * transformer created for that call. The transformer picks a handler by the configuration's
 * concrete class and builds a Kafka, DFS or void endpoint. Plain DFS endpoints authenticate with
 * either passport or CLM agent properties. Cloud DFS endpoints take their URL and credentials from
 * the on-premise environment's supplemental configuration, and cloud Kafka endpoints need the
 * optional `PlatformServices` to look up the tenant's Kafka servers.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.VoidCrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.dfs.DFSCrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.kafka.KafkaCrawlEndPoint;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudDFSCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudKafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.DFSCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.KafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.Property;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.VoidCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.service.impl.OnPremiseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.PlatformServices;
import com.ds.apollo.er.crawler.supplemental.ISupplementalConfigurationRO;
import com.ds.apollo.er.crawler.supplemental.SupplementalConfigurationHelper;
import com.ds.apollo.er.crawler.util.CryptoHelper;
import com.ds.apollo.er.crawler.util.Strings;
import com.ds.apollo.er.crawler.util.registry.RegistryServices;
import com.google.common.base.CharMatcher;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CrawlEndPointFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlEndPointFactory.class);

    /**
     * These keys are matched against property keys upper-cased with `Locale.ENGLISH`, so they must
     * stay upper case or lookups will never hit.
     */
    private static final String PASSPORT_URL = "PASSPORT_URL";
    private static final String PASSPORT_USERNAME = "PASSPORT_USER";
    private static final String PASSPORT_PW = "PASSPORT_PW";

    /**
     * The CLM keys are consulted only when no non-empty passport URL is present.
     */
    private static final String CLM_AGENT_ID = "CLM_AGENT_ID";
    private static final String CLM_AGENT_PW = "CLM_AGENT_PW";

    // fields

    private final ICrawlerEnvironment crawlerEnvironment;
    /**
     * Built in the constructor from the same environment that is passed to every transformer.
     */
    private final CrawlEndPointConfigurationValidator crawlEndPointConfigurationValidator;
    /**
     * May be null; only the cloud Kafka path needs it, and that path throws when it is missing.
     */
    private final PlatformServices platformServices;

    // constructors

    public CrawlEndPointFactory(final ICrawlerEnvironment crawlerEnvironment) {
        // Without platform services, cloud Kafka configurations fail inside `make` rather than
        // here.
        this(crawlerEnvironment, null);
    }

    public CrawlEndPointFactory(final ICrawlerEnvironment crawlerEnvironment, final PlatformServices platformServices) {
        this.crawlerEnvironment = Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");
        this.crawlEndPointConfigurationValidator = new CrawlEndPointConfigurationValidator(crawlerEnvironment);
        this.platformServices = platformServices;
    }

    // methods

    public ICrawlEndPoint make(final String crawlerId, final String producerId, final String tenant, final CrawlEndPointConfiguration crawlEndPointConfig) {
        // validate inputs
        Strings.requireNotNullOrEmpty(crawlerId, "crawlerId");
        // These checks run before the ids are joined into the transformer's composite producer id,
        // so an empty part cannot slip into it.
        Strings.requireNotNullOrEmpty(producerId, "producerId");
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Objects.requireNonNull(crawlEndPointConfig, "crawlEndPointConfig");

        // assert CrawlEndPointConfiguration
        this.crawlEndPointConfigurationValidator.assertCrawlEndPointConfiguration(crawlEndPointConfig);

        // get a crawl endpoint for the given configuration
        return new CrawlEndPointConfigurationTransformer(this.crawlerEnvironment, this.platformServices, crawlerId + "_" + producerId + "_" + tenant, tenant).transform(crawlEndPointConfig);
    }

    /**
     * One transformer is created per `make` call, and its state is fixed at construction. Its
     * `producerId` is the composite id, for example crawler "c1", producer "p1" and tenant "t1"
     * give "c1_p1_t1". `tenant` stays the bare tenant.
     */
    private static class CrawlEndPointConfigurationTransformer {
        private final ICrawlerEnvironment crawlerEnvironment;
        private final PlatformServices platformServices;
        private final String producerId;
        private final String tenant;

        public CrawlEndPointConfigurationTransformer(final ICrawlerEnvironment environment, final PlatformServices platformServices, final String producerId, final String tenant) {
            this.crawlerEnvironment = Objects.requireNonNull(environment, "crawlerEnvironment");
            this.producerId = Strings.requireNotNullOrEmpty(producerId, "producerId");
            this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
            this.platformServices = platformServices;
        }

        /**
         * Cloud variants are tested before the plain Kafka and DFS checks. If a cloud
         * configuration class is a subtype of its plain one, swapping the order would send it to
         * the plain handler.
         */
        public ICrawlEndPoint transform(final CrawlEndPointConfiguration crawlEndPointConfig) {
            if (crawlEndPointConfig instanceof CloudKafkaCrawlEndPointConfiguration) {
                return this.visitCloudKafkaCrawlEndPointConfiguration((CloudKafkaCrawlEndPointConfiguration) crawlEndPointConfig);
            } else if (crawlEndPointConfig instanceof KafkaCrawlEndPointConfiguration) {
                return this.visitKafkaCrawlEndPointConfiguration((KafkaCrawlEndPointConfiguration) crawlEndPointConfig);
            } else if (crawlEndPointConfig instanceof VoidCrawlEndPointConfiguration) {
                return this.visitVoidCrawlEndPointConfiguration((VoidCrawlEndPointConfiguration) crawlEndPointConfig);
            } else if (crawlEndPointConfig instanceof CloudDFSCrawlEndPointConfiguration) {
                return this.visitCloudDFSCrawlEndPointConfiguration((CloudDFSCrawlEndPointConfiguration) crawlEndPointConfig);
            } else if (crawlEndPointConfig instanceof DFSCrawlEndPointConfiguration) {
                return this.visitDFSCrawlEndPointConfiguration((DFSCrawlEndPointConfiguration) crawlEndPointConfig);
            } else {
                // Any other configuration class, including a new subtype added elsewhere, fails
                // here with its class name as the message.
                throw new UnsupportedOperationException(crawlEndPointConfig.getClass().getName());
            }
        }

        private ICrawlEndPoint visitDFSCrawlEndPointConfiguration(final DFSCrawlEndPointConfiguration crawlEndPointConfig) {
            // handle / transform fields

            final URL dataFactoryServerUrlWithAuthenticationTokenIfAny;
            try {
                // The server URL is parsed before any property is read, so a malformed URL fails
                // even when the authentication properties are also wrong.
                dataFactoryServerUrlWithAuthenticationTokenIfAny = new URL(crawlEndPointConfig.getServerUrl());
            } catch (final MalformedURLException exception) {
                throw new RuntimeException("Invalid Data Factory Server URL: '" + crawlEndPointConfig.getServerUrl() + "'", exception);
            }

            // PASSPORT or CLM ?
            try {
                // Keys are upper-cased so that "passport_url" matches `PASSPORT_URL`. Entries with
                // a null or empty key, or a null value, are skipped. If two keys collide after
                // case folding, the later one wins, e.g. "Passport_Url" then "PASSPORT_URL" keeps
                // the second value.
                final Map<String, String> props = new HashMap<>();
                crawlEndPointConfig.getProperties().forEach(p -> {
                    if (p.getKey() != null && p.getKey().length() > 0 && p.getValue() != null) {
                        props.put(p.getKey().toUpperCase(Locale.ENGLISH), p.getValue());
                    }
                });

                final String passportUrlString = props.get(PASSPORT_URL);
                final String clmAgentId = props.get(CLM_AGENT_ID);

                // Passport takes precedence: when both a passport URL and a CLM agent id are set,
                // the CLM properties are ignored.
                if (passportUrlString != null && passportUrlString.length() > 0) {
                    final URL passportUrl;
                    try {
                        passportUrl = new URL(passportUrlString);
                    } catch (final MalformedURLException e) {
                        throw new RuntimeException("Invalid passport URL: '" + passportUrlString + "'", e);
                    }

                    final String user = props.get(PASSPORT_USERNAME);
                    if (user == null || user.isEmpty()) {
                        // A username is mandatory for passport, while a missing password becomes
                        // an empty string below.
                        throw new RuntimeException("Missing '" + PASSPORT_USERNAME + "' username: can't be null or empty");
                    }

                    final String pwd = props.get(PASSPORT_PW);

                    return new DFSCrawlEndPoint(crawlEndPointConfig.getIndexUnitName(), dataFactoryServerUrlWithAuthenticationTokenIfAny, passportUrl, user, pwd == null ? "" :
                            pwd);

                } else if (clmAgentId != null && clmAgentId.length() > 0) {

                    // A missing CLM password is likewise replaced by an empty string, so only the
                    // agent id is required.
                    final String clmPwd = props.get(CLM_AGENT_PW);
                    final String clmPwdSafe = clmPwd == null ? "" : clmPwd;
                    return new DFSCrawlEndPoint(crawlEndPointConfig.getIndexUnitName(), dataFactoryServerUrlWithAuthenticationTokenIfAny, clmAgentId, clmPwdSafe);


                } else {
                    // Reached when neither a non-empty passport URL nor a non-empty CLM agent id
                    // was given.
                    throw new UnsupportedOperationException("PASSPORT or CLM properties MUST BE specified");
                }
            } catch (final Exception e) {
                // This catch also wraps the exceptions thrown above, including the
                // UnsupportedOperationException. Callers therefore receive a RuntimeException with
                // the same message and the original as its cause.
                throw new RuntimeException(e.getMessage(), e);
            }
        }


        private ICrawlEndPoint visitCloudDFSCrawlEndPointConfiguration(final CloudDFSCrawlEndPointConfiguration crawlEndPointConfig) {
            // Only the on-premise environment carries the supplemental configuration needed to
            // build a cloud DFS endpoint.
            if (!(this.crawlerEnvironment instanceof OnPremiseThreedSpaceCrawlerEnvironment)) {
                throw new UnsupportedOperationException("not supported yet");
            }

            final ISupplementalConfigurationRO supplementalConfigRO = ((OnPremiseThreedSpaceCrawlerEnvironment) this.crawlerEnvironment).getSupplementalConfiguration();

            // handle / transform fields
            final URL dataFactoryServerUrlWithAuthenticationTokenIfAny;
            try {
                // The server URL is resolved through the registry for the tenant under the
                // "semanticgraphindex" service name. Every trailing '/' is then stripped, so
                // "a/b//" becomes "a/b". Any failure, including a lookup or parse error, is
                // rethrown with the tenant name in the message.
                final String dataFactoryServerUrl = RegistryServices.getServiceURL(supplementalConfigRO.getCloudRegistryUrl(), supplementalConfigRO.getCloudTenantName(),
                        "semanticgraphindex", "").toString();
                dataFactoryServerUrlWithAuthenticationTokenIfAny = new URL(trimTrailingSlash(dataFactoryServerUrl));

            } catch (final Exception exception) {
                throw new RuntimeException(String.format("An error happened while fetching Data Factory server URL of tenant '%s': %s", supplementalConfigRO.getCloudTenantName(),
                        exception.getMessage()), exception);
            }

            String decryptedClmAgentPassword;
            try {
                // The stored CLM agent password is decrypted with the key at `getKeyPath()`. If
                // decryption fails, the error is logged and the stored value is used unchanged, so
                // an unencrypted password still works.
                decryptedClmAgentPassword = CryptoHelper.decrypt(supplementalConfigRO.getCloudClmAgentPassword(), Path.of(supplementalConfigRO.getKeyPath()));
            } catch (Exception exception) {
                LOGGER.error("An error happened while decrypting Cloud CLM agent creds, let's try to use it as-is: '{}'", exception.getMessage());
                decryptedClmAgentPassword = supplementalConfigRO.getCloudClmAgentPassword();
            }

            // Unlike the plain DFS path, this endpoint also gets an SSL context built from the
            // same supplemental configuration.
            return new DFSCrawlEndPoint(crawlEndPointConfig.getIndexUnitName(), dataFactoryServerUrlWithAuthenticationTokenIfAny, supplementalConfigRO.getCloudClmAgentId(),
                    decryptedClmAgentPassword, SupplementalConfigurationHelper.createCloudSSLContext(supplementalConfigRO));
        }

        private ICrawlEndPoint visitCloudKafkaCrawlEndPointConfiguration(final CloudKafkaCrawlEndPointConfiguration crawlEndPointConfig) {
            if (this.platformServices != null) {
                // The bare tenant, not the composite producer id, selects the Kafka servers.
                final List<String> kafkaServerUrls = this.platformServices.getKafkaServersUrls(this.tenant);
                final Map<String, String> properties = new HashMap<>();
                if (crawlEndPointConfig.getProperties() != null) {
                    for (final Property property : crawlEndPointConfig.getProperties()) {
                        // Keys are kept exactly as given, with no upper-casing or filtering. A
                        // null property list yields an empty map, and a duplicate key keeps its
                        // last value.
                        properties.put(property.getKey(), property.getValue());
                    }
                }
                return new KafkaCrawlEndPoint(this.producerId, kafkaServerUrls, properties, crawlEndPointConfig.getTopic());
            }

            throw new RuntimeException("can't retrieve Kafka Servers URLs: requires a '" + PlatformServices.class.getSimpleName() + "' instance");
        }

        private ICrawlEndPoint visitKafkaCrawlEndPointConfiguration(final KafkaCrawlEndPointConfiguration crawlEndPointConfig) {
            final Map<String, String> properties = new HashMap<>();
            if (crawlEndPointConfig.getProperties() != null) {
                for (final Property property : crawlEndPointConfig.getProperties()) {
                    properties.put(property.getKey(), property.getValue());
                }
            }
            // Unlike the cloud variant, the server URLs come straight from the configuration, so
            // platform services are not needed here.
            return new KafkaCrawlEndPoint(this.producerId, crawlEndPointConfig.getServerUrls(), properties, crawlEndPointConfig.getTopic());
        }

        private ICrawlEndPoint visitVoidCrawlEndPointConfiguration(VoidCrawlEndPointConfiguration crawlEndPointConfig) {
            // The configuration's contents are not read; every void configuration yields a new
            // `VoidCrawlEndPoint`.
            return new VoidCrawlEndPoint();
        }
    }

    private static String trimTrailingSlash(final String str) {
        // Guava's `CharMatcher` removes the whole run of trailing '/' characters, not just one,
        // and leaves leading and inner slashes intact.
        return CharMatcher.is('/').trimTrailingFrom(str);
    }
}
