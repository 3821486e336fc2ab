/*
 * Gathers host-side setup so tests can share it and undo it. Every property set here is recorded
 * in a static list that clearProperties walks. encrypt creates dir/crawler.key on first use, and
 * onPremiseEnvironment writes a configuration whose keyPath names that same file. Values encrypted
 * for a directory can therefore be read by an environment built over it. writeRegistry produces a
 * JSON file whose URI serves as REGISTRY_URL or cloudRegistryUrl.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.service.impl.BaseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.OnPremiseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.supplemental.SupplementalConfigurationHelper;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Does the host's part for the tests: system properties, key file, supplemental configuration,
 * registry document.
 */
public final class TestSupport {
    /**
     * Names set since the last clearProperties, in order. A name set twice is listed twice, and
     * clearing it twice is harmless.
     */
    private static final List<String> PROPERTIES_SET = new ArrayList<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Sets system properties, given as name, value, name, value..., until clearProperties(). */
    public static void setProperties(String... namesAndValues) {
        // Values are read in pairs. An odd count throws ArrayIndexOutOfBoundsException at the last
        // name, after the earlier pairs have been set and recorded.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            System.setProperty(namesAndValues[i], namesAndValues[i + 1]);
            PROPERTIES_SET.add(namesAndValues[i]);
        }
    }

    public static void clearProperties() {
        // Each recorded property is removed outright, so a value the JVM held before setProperties
        // is not put back.
        PROPERTIES_SET.forEach(System::clearProperty);
        PROPERTIES_SET.clear();
    }

    /** Encrypts as CryptoHelper decrypts, with the key file of dir, written first when absent. */
    public static String encrypt(String plain, Path dir) throws Exception {
        final Path keyPath = dir.resolve("crawler.key");
        // The key is written only when absent, so every call for the same directory shares one
        // key.
        if (!Files.exists(keyPath)) {
            // 32 random bytes make an AES-256 key, stored as Base64 text.
            final byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            Files.writeString(keyPath, Base64.getEncoder().encodeToString(key));
        }
        // A fresh 12-byte IV per call makes two encryptions of the same text differ.
        final byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is read back from the file even when it was just written, so a key file already
        // in dir is used as is.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(Files.readString(keyPath)), "AES"),
                new GCMParameterSpec(128, iv));
        final byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        // The output layout is IV then ciphertext with its 16-byte tag. A 6-byte value gives 12 +
        // 6 + 16 = 34 bytes, which is 48 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + encrypted.length).put(iv).put(encrypted).array());
    }

    /** Sets catalina.base and a supplemental configuration holding the given lines, then builds the environment. */
    public static OnPremiseThreedSpaceCrawlerEnvironment onPremiseEnvironment(Path dir, String... lines) throws Exception {
        final Path config = dir.resolve("supplemental.properties");
        // These base lines come first and the caller's lines are appended after them. The file is
        // rewritten on each call.
        final List<String> content = new ArrayList<>(List.of("storageDirPath=" + dir.resolve("storage"),
                "keyPath=" + dir.resolve("crawler.key"), "crawlUser=crawler", "crawlRole=admin"));
        content.addAll(List.of(lines));
        Files.write(config, content);
        // Both properties go through setProperties so that clearProperties removes them.
        setProperties("catalina.base", dir.resolve("catalina").toString(),
                SupplementalConfigurationHelper.ENV_VAR_SUPPLEMENTAL_CONFIG_PATH, config.toString());
        // catalina.base must already be set here: EnvironmentsTest expects the base constructor to
        // throw IllegalStateException without it.
        return new OnPremiseThreedSpaceCrawlerEnvironment(new BaseThreedSpaceCrawlerEnvironment(false));
    }

    /** Writes a registry document with one platform holding the given services (name, url, ...); returns its URL. */
    public static String writeRegistry(Path dir, String platformId, String... namesAndUrls) throws Exception {
        final StringBuilder services = new StringBuilder();
        // A comma is placed before every entry but the first. Zero pairs give an empty services
        // array.
        for (int i = 0; i < namesAndUrls.length; i += 2) {
            // Names and URLs are inserted without escaping, so they must not contain quotes or
            // backslashes.
            services.append(i == 0 ? "" : ",").append("{\"name\":\"").append(namesAndUrls[i])
                    .append("\",\"url\":\"").append(namesAndUrls[i + 1]).append("\"}");
        }
        final Path registry = dir.resolve("registry.json");
        Files.writeString(registry, "{\"platforms\":[{\"id\":\"" + platformId + "\",\"services\":[" + services + "]}]}");
        // Returns a file: URI string of the document, suited to the registry URL properties.
        return registry.toUri().toString();
    }

    private TestSupport() {
    }
}
