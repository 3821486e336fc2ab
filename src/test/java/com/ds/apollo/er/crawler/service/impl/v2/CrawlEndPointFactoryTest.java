/*
 * Checks how CrawlEndPointFactory.make turns each endpoint configuration into an endpoint. Void
 * and Kafka configurations map directly. Cloud Kafka takes its servers from PlatformServices. DFS
 * signs in through a passport or as a CLM agent, and cloud DFS resolves its server through the
 * registry only on premise. A last test checks what the validator refuses. Helpers build
 * configurations and check that failures start with a given message.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.TestSupport;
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
import com.ds.apollo.er.crawler.service.impl.BaseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.OnCloudThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.PlatformServices;
import com.ds.apollo.er.crawler.service.impl.PlatformServicesTest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;

import standin.PlatformServer;

class CrawlEndPointFactoryTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        TestSupport.clearProperties();
    }

    @Test
    void voidAndKafkaConfigurationsGiveTheirEndpoints() throws Exception {
        final CrawlEndPointFactory factory = new CrawlEndPointFactory(TestSupport.onPremiseEnvironment(dir));
        assertInstanceOf(VoidCrawlEndPoint.class, make(factory, new VoidCrawlEndPointConfiguration()));

        // The producer id joins the make arguments with underscores: "crawler", "producer" and
        // "t1" give "crawler_producer_t1". The property list becomes a map.
        final KafkaCrawlEndPointConfiguration config = kafka(new KafkaCrawlEndPointConfiguration(), List.of("kafka:9092"), "topic");
        config.setProperties(List.of(new Property("acks", "all")));
        final KafkaCrawlEndPoint endPoint = (KafkaCrawlEndPoint) make(factory, config);
        assertEquals(List.of("kafka:9092"), endPoint.getServerUrls());
        assertEquals("crawler_producer_t1", endPoint.getProducerId());
        assertEquals(Map.of("acks", "all"), endPoint.getProperties());
    }

    @Test
    void cloudKafkaServersComeFromPlatformServices() throws Exception {
        // Only the first Kafka list is filled, and with isSecStep2 false it is the one served.
        try (PlatformServer platform = new PlatformServer().withAccount("std", "stdpw").withKafkaServers(List.of("kafka:9092"), List.of())) {
            PlatformServicesTest.setCloudHostVariables(dir, platform, "false");
            TestSupport.setProperties("ENOVIA_CLOUD_USERNAME", "std", "ENOVIA_CLOUD_PASSWORD", "stdpw");
            final ICrawlerEnvironment env = new OnCloudThreedSpaceCrawlerEnvironment(new BaseThreedSpaceCrawlerEnvironment(true), "POD");
            // Null server URLs are accepted here because the servers come from the platform. The
            // on-premise validator refuses the same configuration further down.
            final CloudKafkaCrawlEndPointConfiguration config = kafka(new CloudKafkaCrawlEndPointConfiguration(), null, "topic");
            try (PlatformServices services = PlatformServicesTest.platformServices()) {
                assertEquals(List.of("kafka:9092"), ((KafkaCrawlEndPoint) make(new CrawlEndPointFactory(env, services), config)).getServerUrls());
            }
            // With a cloud environment but no PlatformServices, the factory is expected to fail
            // with "can't retrieve Kafka Servers URLs".
            assertFails("can't retrieve Kafka Servers URLs", () -> make(new CrawlEndPointFactory(env), config));
        }
    }

    @Test
    void dfsSignsInThroughThePassportFirstElseAsAClmAgent() throws Exception {
        final CrawlEndPointFactory factory = new CrawlEndPointFactory(TestSupport.onPremiseEnvironment(dir));
        // Property keys are given in mixed case, yet each is recognised. With a passport URL
        // present the passport wins over the CLM agent id, and the password is expected to be the
        // empty string.
        final DFSCrawlEndPoint passport = (DFSCrawlEndPoint) make(factory, dfs("unit", "http://localhost/dfs", "passport_url", "http://localhost/passport",
                "Passport_User", "user", "CLM_AGENT_ID", "agent"));
        assertEquals("http://localhost/passport", passport.getPassportUrl().toString());
        assertEquals("user", passport.getUsername());
        assertEquals("", passport.getPassword());

        // Without a passport URL the CLM agent id and password become the credentials.
        final DFSCrawlEndPoint clm = (DFSCrawlEndPoint) make(factory, dfs("unit", "http://localhost/dfs", "clm_agent_id", "agent", "CLM_AGENT_PW", "pw"));
        assertNull(clm.getPassportUrl());
        assertEquals("agent", clm.getUsername());
        assertEquals("pw", clm.getPassword());
    }

    @Test
    void dfsRefusesMissingOrMalformedSettings() throws Exception {
        final CrawlEndPointFactory factory = new CrawlEndPointFactory(TestSupport.onPremiseEnvironment(dir));
        // Each case sets exactly one wrong thing: a passport URL without a user, a user without a
        // URL or CLM id, a DFS URL with no scheme, and a passport URL with no scheme.
        assertFails("Missing 'PASSPORT_USER'", () -> make(factory, dfs("unit", "http://localhost/dfs", "PASSPORT_URL", "http://localhost/passport")));
        assertFails("PASSPORT or CLM properties MUST BE specified", () -> make(factory, dfs("unit", "http://localhost/dfs", "PASSPORT_USER", "user")));
        assertFails("Invalid Data Factory Server URL", () -> make(factory, dfs("unit", "dfs", "CLM_AGENT_ID", "agent")));
        assertFails("Invalid passport URL", () -> make(factory, dfs("unit", "http://localhost/dfs", "PASSPORT_URL", "passport", "PASSPORT_USER", "user")));
    }

    @Test
    void cloudDfsTakesTheCloudTenantsServerFromTheRegistryOnPremiseOnly() throws Exception {
        // The registry lists the service under "CT" with a trailing "//". The configuration names
        // the tenant in lower case, and the slashes are expected to be stripped.
        final String registry = TestSupport.writeRegistry(dir, "CT", "semanticgraphindex", "http://localhost/sgi//");
        final String[] cloudLines = {"cloudRegistryUrl=" + registry, "cloudTenantName=ct", "cloudClmAgentId=agent"};
        final CloudDFSCrawlEndPointConfiguration config = new CloudDFSCrawlEndPointConfiguration();
        config.setIndexUnitName("unit");

        // encrypt runs as an argument before onPremiseEnvironment, so the key file exists when the
        // environment is built. Each call rewrites the supplemental file.
        final DFSCrawlEndPoint endPoint = (DFSCrawlEndPoint) make(new CrawlEndPointFactory(TestSupport.onPremiseEnvironment(dir,
                append(cloudLines, "cloudClmAgentPassword=" + TestSupport.encrypt("agentpw", dir)))), config);
        assertEquals("http://localhost/sgi", endPoint.getServerUrl().toString());
        assertEquals("agent", endPoint.getUsername());
        assertEquals("agentpw", endPoint.getPassword());
        // An unencrypted agent password passes through as is.
        assertEquals("plainpw", ((DFSCrawlEndPoint) make(new CrawlEndPointFactory(TestSupport.onPremiseEnvironment(dir,
                append(cloudLines, "cloudClmAgentPassword=plainpw"))), config)).getPassword());

        // catalina.base is still set from the calls above, which the bare base environment needs.
        // The factory is expected to refuse cloud DFS without the on-premise environment.
        assertFails("not supported yet", () -> make(new CrawlEndPointFactory(new BaseThreedSpaceCrawlerEnvironment(false)), config));
    }

    @Test
    void theValidatorRefusesWhatTheFactoryCantUse() throws Exception {
        final CrawlEndPointFactory factory = new CrawlEndPointFactory(TestSupport.onPremiseEnvironment(dir));
        // These refusals are IllegalArgumentException from validation: an empty server list, an
        // empty topic, cloud Kafka without servers on premise, and no index unit name.
        assertThrows(IllegalArgumentException.class, () -> make(factory, kafka(new KafkaCrawlEndPointConfiguration(), List.of(), "topic")));
        assertThrows(IllegalArgumentException.class, () -> make(factory, kafka(new KafkaCrawlEndPointConfiguration(), List.of("kafka:9092"), "")));
        assertThrows(IllegalArgumentException.class, () -> make(factory, kafka(new CloudKafkaCrawlEndPointConfiguration(), null, "topic")));
        assertThrows(IllegalArgumentException.class, () -> make(factory, dfs(null, "http://localhost/dfs", "CLM_AGENT_ID", "agent")));
    }

    /**
     * Fixed arguments keep the producer id "crawler_producer_t1" across tests.
     */
    private static ICrawlEndPoint make(CrawlEndPointFactory factory, CrawlEndPointConfiguration config) {
        return factory.make("crawler", "producer", "t1", config);
    }

    /**
     * Generic so that a cloud Kafka configuration comes back with its own type.
     */
    private static <T extends KafkaCrawlEndPointConfiguration> T kafka(T config, List<String> serverUrls, String topic) {
        config.setServerUrls(serverUrls);
        config.setTopic(topic);
        return config;
    }

    /** A DFS configuration with the given properties (key, value, ...). */
    private static DFSCrawlEndPointConfiguration dfs(String indexUnitName, String serverUrl, String... keysAndValues) {
        final DFSCrawlEndPointConfiguration config = new DFSCrawlEndPointConfiguration();
        config.setServerUrl(serverUrl);
        config.setIndexUnitName(indexUnitName);
        final List<Property> properties = new ArrayList<>();
        // Keys and values are read in pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.add(new Property(keysAndValues[i], keysAndValues[i + 1]));
        }
        config.setProperties(properties);
        return config;
    }

    private static String[] append(String[] lines, String line) {
        final String[] all = Arrays.copyOf(lines, lines.length + 1);
        all[lines.length] = line;
        return all;
    }

    /**
     * Any RuntimeException subclass passes if its message starts with the prefix, and the full
     * message is shown when it does not. A null message throws NullPointerException at startsWith.
     */
    private static void assertFails(String messageStart, Executable executable) {
        final String message = assertThrows(RuntimeException.class, executable).getMessage();
        assertTrue(message.startsWith(messageStart), message);
    }
}
