/*
 * Sets up in one process what a host does on premise, then builds a Kafka endpoint from that
 * set-up. The steps are default system properties, an environment and its configuration manager,
 * loggers at the levels the logging configuration gives, and a tenant crawl configuration that
 * sends to a Kafka topic. Each step feeds the next: the manager is built over the environment, the
 * logger levels come from the manager, and the endpoint factory takes the same environment and
 * Kafka configuration that were registered. It ends by printing both configurations as JSON, the
 * log file path and the endpoint's class.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.KafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.logging.LoggingHelper;
import com.ds.apollo.er.crawler.service.impl.BaseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.OnPremiseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.config.LoggerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.TenantCrawlConfiguration;
import com.ds.apollo.er.crawler.supplemental.SupplementalConfigurationHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.event.Level;

/**
 * Does the host's part on premise, and no more: the environment, the configuration manager, the
 * logging set-up, one tenant crawl configuration and its endpoint. Run from the project's root.
 */
public final class OnPremiseExample {

    public static void main(String[] args) throws Exception {
        // These defaults are applied only when neither a system property nor an environment
        // variable of that name exists, so a caller's own setting wins. They are set before
        // anything below is built.
        setIfAbsent("catalina.base", "target/example/catalina");
        setIfAbsent(SupplementalConfigurationHelper.ENV_VAR_SUPPLEMENTAL_CONFIG_PATH, "src/example/config/supplemental.properties");

        final OnPremiseThreedSpaceCrawlerEnvironment env = new OnPremiseThreedSpaceCrawlerEnvironment(new BaseThreedSpaceCrawlerEnvironment(false));
        final CrawlApiConfigurationManager manager = CrawlApiConfigurationManagers.newDefaultCrawlApiConfigurationManager(env);

        final Map<String, Level> levelPerLogger = new HashMap<>();
        // Levels are copied by name: each configured level's name is looked up as an SLF4J Level,
        // and valueOf throws IllegalArgumentException for a name SLF4J lacks.
        for (final LoggerConfiguration logger : manager.getLoggingConfiguration(false).getLoggers()) {
            levelPerLogger.put(logger.getName(), Level.valueOf(logger.getLevel().name()));
        }
        // Every appender kind in ERCrawlerConstants.Logging.Appender is requested, which is both
        // the console and the rolling file.
        LoggingHelper.configureLoggers(env.getLogDirPath(), levelPerLogger, EnumSet.allOf(ERCrawlerConstants.Logging.Appender.class), false);

        final KafkaCrawlEndPointConfiguration kafka = new KafkaCrawlEndPointConfiguration();
        // A single Kafka server on the local machine at port 9092, with no client properties set.
        kafka.setServerUrls(List.of("localhost:9092"));
        kafka.setTopic("er-crawl");
        final CrawlConfiguration crawlConfig = new CrawlConfiguration();
        crawlConfig.setCrawlEndPointConfiguration(kafka);
        final TenantCrawlConfiguration tenantConfig = new TenantCrawlConfiguration();
        tenantConfig.setTenant("tenant1");
        tenantConfig.setActivity("crawl");
        tenantConfig.setCrawlConfiguration(crawlConfig);
        // The tenant configuration is registered before the endpoint is made, and the tenant list
        // printed below is read back through the manager.
        manager.registerOrUpdateTenantCrawlConfiguration(tenantConfig);
        // The factory receives the very Kafka configuration object that was registered for
        // tenant1.
        final ICrawlEndPoint endPoint = new CrawlEndPointFactory(env).make("crawler", "producer", "tenant1", kafka);

        final ObjectMapper json = new ObjectMapper();
        System.out.println("Crawler configuration: " + json.writeValueAsString(manager.getCrawlerConfiguration(true)));
        System.out.println("Tenant crawl configurations: " + json.writeValueAsString(manager.getTenantCrawlConfigurationList()));
        System.out.println("Log file: " + env.getLogDirPath().resolve("er-crawler-service.log"));
        System.out.println("Endpoint: " + endPoint.getClass().getSimpleName());
    }

    /**
     * An empty value still counts as present, so it is not overwritten.
     */
    private static void setIfAbsent(String name, String value) {
        if (System.getProperty(name) == null && System.getenv(name) == null) {
            System.setProperty(name, value);
        }
    }
}
