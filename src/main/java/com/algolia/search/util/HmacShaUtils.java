/*
 * Builds a secured API key from a parent key and a restriction. The restriction becomes a query
 * string, that string is signed with HMAC-SHA256 keyed by the parent key, and the lowercase hex
 * signature followed by the query string is Base64-encoded.
 */
package com.algolia.search.util;

import com.algolia.search.models.apikeys.SecuredApiKeyRestriction;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacShaUtils {

    public static String generateSecuredApiKey(@Nonnull String apiKey, @Nonnull SecuredApiKeyRestriction securedApiKeyRestriction) throws Exception {
        String queryString = QueryStringUtils.buildRestrictionQueryString(securedApiKeyRestriction);
        String hmac = hmac(apiKey, queryString);
        byte[] hmacQueryString = String.format("%s%s", hmac, queryString).getBytes(Charset.forName("UTF8"));
        return new String(Base64.getEncoder().encode(hmacQueryString));
    }

    private static String hmac(String key, String message) throws NoSuchAlgorithmException, InvalidKeyException {
        String algorithm = "HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(), algorithm));
        byte[] hash = mac.doFinal(message.getBytes());

        final int size = hash.length;
        StringBuilder strBuilder = new StringBuilder(size * 2);
        for (byte b : hash) {
            // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
            // exactly two hex digits; a 32-byte SHA-256 tag gives 64 characters.
            strBuilder.append(String.format("%02x", b & 0xff));
        }

        return strBuilder.toString();
    }
}
