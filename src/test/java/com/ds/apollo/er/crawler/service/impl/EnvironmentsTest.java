/*
 * Builds on-premise and cloud environments from system properties and a supplemental configuration
 * in a per-test directory. It checks what each exposes and which inputs it refuses. Properties are
 * cleared after every test so one test's host variables never reach another.
 */
package com.ds.apollo.er.crawler.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.TestSupport;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentsTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        TestSupport.clearProperties();
    }

    @Test
    void onPremiseEnvironmentReadsTheSupplementalConfiguration() throws Exception {
        // The password is encrypted with the directory's key before the environment is built, and
        // the factory is expected to hold it decrypted.
        final OnPremiseThreedSpaceCrawlerEnvironment env = TestSupport.onPremiseEnvironment(dir,
                "crawlPassword=" + TestSupport.encrypt("s3cret", dir), "disableCasSessionValidation=true");

        assertEquals("s3cret", passwordOf(env.getTenantDatabaseContextFactory()));
        assertEquals(dir.resolve("storage"), env.getStorageDirPath());
        assertEquals(dir.resolve("storage").resolve("datasets"), env.getDataSetsRootDirPath());
        assertEquals(dir.resolve("catalina").resolve("logs").resolve("er-crawler"), env.getLogDirPath());
        assertTrue(env.hasDisabledCasSessionValidation());
        assertFalse(env.isCloudEnvironment());

        // The supplemental file is rewritten with an unencrypted password, which is expected to
        // pass through unchanged.
        assertEquals("plain", passwordOf(TestSupport.onPremiseEnvironment(dir, "crawlPassword=plain").getTenantDatabaseContextFactory()));
    }

    @Test
    void onPremiseEnvironmentRefusesAMissingCatalinaBaseAndACloudBase() throws Exception {
        // This must run before catalina.base is set, because the missing property is what the base
        // constructor refuses.
        assertThrows(IllegalStateException.class, () -> new BaseThreedSpaceCrawlerEnvironment(false));
        TestSupport.setProperties("catalina.base", dir.toString());
        // A base built with true is refused by the on-premise environment even though
        // catalina.base is now present.
        assertThrows(IllegalStateException.class, () -> new OnPremiseThreedSpaceCrawlerEnvironment(new BaseThreedSpaceCrawlerEnvironment(true)));
    }

    @Test
    void cloudEnvironmentReadsHostVariables() throws Exception {
        TestSupport.setProperties("catalina.base", dir.toString(), "PASSPORT_URL", "http://localhost/passport",
                "REGISTRY_URL", "file:/registry.json", "isSecStep2", "true");
        final OnCloudThreedSpaceCrawlerEnvironment env = new OnCloudThreedSpaceCrawlerEnvironment(new BaseThreedSpaceCrawlerEnvironment(true), "EV6MTNDB");

        assertEquals("file:/registry.json", env.getRegistryClient().getUrl());
        assertTrue(env.useSecurityStep2());
        assertTrue(env.hasUpgradeStatus());
        // No POD_ID or messaging properties are set yet, so no messaging info is expected.
        assertNull(env.getPodMessagingInfo());
        // Path.of throws NullPointerException when MX_TRACE_FILE_PATH is unset, so this test needs
        // that environment variable on the host.
        assertEquals(Path.of(System.getenv("MX_TRACE_FILE_PATH"), "er-crawler", "log"), env.getLogDirPath());

        // These are added to the properties already set, and only environments built afterwards
        // see them.
        TestSupport.setProperties("POD_ID", "pod1", "MESSAGING_URL", "vm://localhost", "MESSAGING_SERVICE", "creds",
                "MESSAGING_FACTORY", "some.Factory");
        final OnCloudThreedSpaceCrawlerEnvironment other = new OnCloudThreedSpaceCrawlerEnvironment(new BaseThreedSpaceCrawlerEnvironment(true), "EV6MTNDBACAD");
        assertTrue(other.hasUpgradeStatus());
        assertNotNull(other.getPodMessagingInfo());
        assertEquals("creds", other.getPodMessagingInfo().getMessagingService());
        // Of the three pod names used, only "OTHER" reports no upgrade status.
        assertFalse(new OnCloudThreedSpaceCrawlerEnvironment(new BaseThreedSpaceCrawlerEnvironment(true), "OTHER").hasUpgradeStatus());
    }

    @Test
    void cloudEnvironmentRefusesAMissingOrMalformedPassportUrl() {
        TestSupport.setProperties("catalina.base", dir.toString(), "REGISTRY_URL", "file:/registry.json");
        // One base serves both refusals, so each failure comes from the PASSPORT_URL value alone:
        // first absent, then not a URL.
        final BaseThreedSpaceCrawlerEnvironment base = new BaseThreedSpaceCrawlerEnvironment(true);
        assertTrue(assertThrows(IllegalStateException.class, () -> new OnCloudThreedSpaceCrawlerEnvironment(base, "POD"))
                .getMessage().contains("PASSPORT_URL"));
        TestSupport.setProperties("PASSPORT_URL", "not a url");
        assertTrue(assertThrows(IllegalStateException.class, () -> new OnCloudThreedSpaceCrawlerEnvironment(base, "POD"))
                .getMessage().contains("PASSPORT_URL"));
    }

    private static String passwordOf(TenantDatabaseContextFactory factory) throws Exception {
        // The private password field is read by reflection. Renaming it in
        // TenantDatabaseContextFactory makes this throw NoSuchFieldException.
        final Field password = TenantDatabaseContextFactory.class.getDeclaredField("password");
        password.setAccessible(true);
        return (String) password.get(factory);
    }
}
