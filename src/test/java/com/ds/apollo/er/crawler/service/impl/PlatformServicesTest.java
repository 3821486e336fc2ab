/*
 * Runs PlatformServices against a local PlatformServer holding one standard account, one on-behalf
 * service and two Kafka server lists. It checks that Kafka servers are fetched from the SGI and
 * depend on isSecStep2, that CAS cookies need on-behalf credentials answered over an in-VM
 * ActiveMQ bus, and how an unreachable SGI client is rebuilt and closed. Its public helpers are
 * reused by CrawlEndPointFactoryTest. The server is created before each test and closed after it,
 * together with the properties.
 */
package com.ds.apollo.er.crawler.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.TestSupport;

import java.nio.file.Path;
import java.util.List;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.OnBehalfCredentialsResponder;
import standin.PlatformServer;

public class PlatformServicesTest {
    /**
     * An in-VM broker that is not persistent and has JMX off, so each test's bus exists only in
     * memory.
     */
    public static final String BUS_URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";

    @TempDir
    Path dir;
    PlatformServer platform;

    @BeforeEach
    void startPlatform() throws Exception {
        // The first Kafka list is expected with isSecStep2 false and the second with true.
        platform = new PlatformServer().withAccount("std", "stdpw").withOnBehalfService("svc", "key")
                .withKafkaServers(List.of("kafka:9092"), List.of("kafka:9093"));
    }

    @AfterEach
    void stopPlatform() {
        platform.close();
        TestSupport.clearProperties();
    }

    /** Sets the host variables of a cloud environment whose registry names the stand-in's passport and SGI for tenant T1. */
    public static void setCloudHostVariables(Path dir, PlatformServer platform, String isSecStep2) throws Exception {
        // The registry lists both services under platform "T1", pointing at this server's passport
        // and SGI URLs.
        TestSupport.setProperties("catalina.base", dir.toString(), "PASSPORT_URL", platform.getPassportUrl(), "isSecStep2", isSecStep2,
                "REGISTRY_URL", TestSupport.writeRegistry(dir, "T1", "3DPASSPORT", platform.getPassportUrl(), "semanticgraphindex", platform.getSgiUrl()));
    }

    public static PlatformServices platformServices() {
        // The environment is built from the properties set at call time, so a later change to
        // isSecStep2 affects the next call.
        final OnCloudThreedSpaceCrawlerEnvironment env = new OnCloudThreedSpaceCrawlerEnvironment(new BaseThreedSpaceCrawlerEnvironment(true), "EV6MTNDB");
        return new PlatformServices("EV6MTNDB", env.getRegistryClient(), env.getPodMessagingInfo(), env.useSecurityStep2());
    }

    @Test
    void kafkaServersComeFromTheSgiThroughAStandardAuthSession() throws Exception {
        setCloudHostVariables(dir, platform, "false");
        TestSupport.setProperties("ENOVIA_CLOUD_USERNAME", "std", "ENOVIA_CLOUD_PASSWORD", "stdpw");
        // try-with-resources closes each instance, which logs it out before the next one is built.
        try (PlatformServices services = platformServices()) {
            assertEquals(List.of("kafka:9092"), services.getKafkaServersUrls("t1"));
        }
        TestSupport.setProperties("isSecStep2", "true");
        try (PlatformServices services = platformServices()) {
            assertEquals(List.of("kafka:9093"), services.getKafkaServersUrls("t1"));
        }
    }

    @Test
    void casCookiesComeFromOnBehalfCredentialsOnTheBusElseFail() throws Exception {
        setCloudHostVariables(dir, platform, "false");
        try (PlatformServices services = platformServices()) {
            // Without messaging properties there is no bus to ask for on-behalf credentials, so
            // the expected failure message starts with "Failed to get CAS cookies".
            assertTrue(assertThrows(RuntimeException.class, () -> services.getCASCookies("t1", "svc")).getMessage().startsWith("Failed to get CAS cookies"));
        }
        TestSupport.setProperties("POD_ID", "pod1", "MESSAGING_URL", BUS_URL, "MESSAGING_SERVICE", "onbehalf.creds",
                "MESSAGING_FACTORY", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        // The responder answers on the destination named in MESSAGING_SERVICE for service "svc".
        // Resources close in reverse order, so the services close before the responder.
        try (OnBehalfCredentialsResponder responder = new OnBehalfCredentialsResponder(new ActiveMQConnectionFactory(BUS_URL), "onbehalf.creds", "svc", "key");
                PlatformServices services = platformServices()) {
            assertFalse(services.getCASCookies("t1", "svc").getCookies().isEmpty());
            // Exactly one ticket is expected to be live on the server while the services are open.
            assertEquals(1, platform.getLiveTicketCount());
        }
    }

    @Test
    void anUnreachableSgiClientIsRebuiltOnceAndCloseLogsOut() throws Exception {
        setCloudHostVariables(dir, platform, "false");
        TestSupport.setProperties("ENOVIA_CLOUD_USERNAME", "std", "ENOVIA_CLOUD_PASSWORD", "stdpw");
        // Not in a try block, because the test closes it explicitly at the end.
        final PlatformServices services = platformServices();
        services.getKafkaServersUrls("t1");
        // With one failed health check the client is rebuilt once and succeeds. The live ticket
        // count stays at one.
        platform.failNextHealthChecks(1);
        assertEquals(List.of("kafka:9092"), services.getKafkaServersUrls("t1"));
        assertEquals(1, platform.getLiveTicketCount());

        // With two failures the single rebuild also fails, and the message starts with "SGI is
        // still not reachable".
        platform.failNextHealthChecks(2);
        assertTrue(assertThrows(RuntimeException.class, () -> services.getKafkaServersUrls("t1")).getMessage().startsWith("SGI is still not reachable"));

        // Closing is expected to leave no live ticket and to make later calls throw
        // IllegalStateException.
        services.close();
        assertEquals(0, platform.getLiveTicketCount());
        assertThrows(IllegalStateException.class, () -> services.getKafkaServersUrls("t1"));
    }
}
