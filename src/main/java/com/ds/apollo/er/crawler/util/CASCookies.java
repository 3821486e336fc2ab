package com.ds.apollo.er.crawler.util;

import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.apache.http.cookie.Cookie;

/**
 * The cookies of a passport session and the passport of the tenant that issued them.
 */
public class CASCookies {
    private final URL passportUrl;
    private final List<Cookie> cookies;

    public CASCookies(URL passportUrl, List<Cookie> cookies) {
        this.passportUrl = Objects.requireNonNull(passportUrl, "passportUrl");
        // An unmodifiable snapshot; a null list or a null cookie throws NullPointerException.
        this.cookies = List.copyOf(cookies);
    }

    public List<Cookie> getCookies() {
        return this.cookies;
    }

    public URL getPassportUrlForTenant() {
        return this.passportUrl;
    }
}
