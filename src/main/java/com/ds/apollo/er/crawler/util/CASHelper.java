/*
 * Runs passport logins and logouts as URL-encoded form posts, each on a fresh HTTP client whose
 * cookie store is seeded with the caller's cookies. login and loginOnBehalf post to the /login and
 * /login/onbehalf paths and return every cookie held afterwards, requiring at least one. logout
 * posts the session's cookies to /logout and ignores the cookies that come back. A non-2xx answer
 * or an empty cookie result is reported as IOException.
 */
package com.ds.apollo.er.crawler.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passport sessions through form posts: a login leaves the ticket cookie that the platform's
 * services accept, and a logout ends the session it names.
 */
public final class CASHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(CASHelper.class);

    public static List<Cookie> login(String passportUrl, String service, String user, String password) throws IOException {
        LOGGER.info("Login [casUrl='{}', service='{}', username='{}']", passportUrl, service, user);
        // The password goes only into the form body; the log line above leaves it out.
        return requireTicket(post(passportUrl + "/login", List.of(),
                new BasicNameValuePair("service", service),
                new BasicNameValuePair("username", user),
                new BasicNameValuePair("password", password)), passportUrl);
    }

    public static List<Cookie> loginOnBehalf(String passportUrl, String service, String authLogin, String serviceName,
            String serviceSecKey) throws IOException {
        LOGGER.info("On-behalf login [casUrl='{}', service='{}', login='{}']", passportUrl, service, authLogin);
        return requireTicket(post(passportUrl + "/login/onbehalf", List.of(),
                new BasicNameValuePair("service", service),
                new BasicNameValuePair("login", authLogin),
                new BasicNameValuePair("serviceName", serviceName),
                new BasicNameValuePair("serviceKey", serviceSecKey)), passportUrl);
    }

    public static void logout(List<Cookie> cookies, String passportUrl) throws IOException {
        LOGGER.info("Logout [casUrl='{}']", passportUrl);
        post(passportUrl + "/logout", cookies);
    }

    /**
     * Only emptiness is checked: no particular cookie name is looked for, so any cookie left after
     * the answer satisfies it.
     */
    private static List<Cookie> requireTicket(List<Cookie> cookies, String passportUrl) throws IOException {
        if (cookies.isEmpty()) {
            throw new IOException("No ticket cookie from passport '" + passportUrl + "'");
        }
        return cookies;
    }

    /**
     * Posts the form with the given cookies and returns the cookies held after the answer; an answer
     * other than 2xx throws.
     */
    private static List<Cookie> post(String url, List<Cookie> cookies, NameValuePair... form) throws IOException {
        final BasicCookieStore store = new BasicCookieStore();
        // The caller's list is not changed; cookies that the answer sets or replaces land only in
        // this store.
        cookies.forEach(store::addCookie);
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(store).build()) {
            final HttpPost post = new HttpPost(url);
            post.setEntity(new UrlEncodedFormEntity(List.of(form), StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = client.execute(post)) {
                // The body is read to its end before the status check, so the connection is
                // released even when the answer is refused.
                EntityUtils.consume(response.getEntity());
                final int status = response.getStatusLine().getStatusCode();
                // Integer division keeps the hundreds digit: 302 / 100 = 3 throws, while 204 / 100
                // = 2 passes.
                if (status / 100 != 2) {
                    throw new IOException("Passport answered " + status + " [url='" + url + "']");
                }
            }
        }
        // Read after the client is closed, and the store still holds the cookies as they stood
        // after the answer.
        return store.getCookies();
    }

    private CASHelper() {
    }
}
