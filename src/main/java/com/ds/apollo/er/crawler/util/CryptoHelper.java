package com.ds.apollo.er.crawler.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts configured secrets: AES-GCM, the key file holding the Base64 of the AES key, and the
 * value the Base64 of a 12 byte IV followed by the cipher text with its 128 bit tag.
 */
public final class CryptoHelper {
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    public static String decrypt(String value, Path keyPath) throws IOException, GeneralSecurityException {
        // The key text is trimmed, so a trailing newline is harmless. A 16, 24 or 32 byte key
        // selects AES-128, 192 or 256.
        final byte[] key = Base64.getDecoder().decode(Files.readString(keyPath).trim());
        final byte[] data = Base64.getDecoder().decode(value);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes of the decoded value are the IV.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
        // The cipher text and tag follow the IV; for a 5 byte secret the decoded value is 12 + 5 +
        // 16 = 33 bytes. A wrong key or altered data fails the tag check with AEADBadTagException.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private CryptoHelper() {
    }
}
