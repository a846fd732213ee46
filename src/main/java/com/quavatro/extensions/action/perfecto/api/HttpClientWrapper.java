/*
 * Owns one Apache HttpClient that is built in the constructor and closed by cleanup, so an
 * instance serves requests only until cleanup is called. getURLContent sends a GET, logs the
 * status line with the password parameter masked, and returns the body as UTF-8 text.
 */
package com.quavatro.extensions.action.perfecto.api;

import com.quavatro.extensions.action.perfecto.NLLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * Sends the HTTP(S) requests of {@link PerfectoHttpClientImpl} and returns their content.
 */
class HttpClientWrapper {
    private final NLLogger logger;
    private final CloseableHttpClient httpClient;

    HttpClientWrapper(final NLLogger logger, final PerfectoConnectionParameters perfectoConnectionParameters)
            throws KeyManagementException, NoSuchAlgorithmException {
        this.logger = logger;
        // The SSL context is built without custom key or trust material, and useSystemProperties
        // lets JVM system properties such as proxy settings apply to the client.
        this.httpClient = HttpClients.custom().setSSLContext(SSLContexts.custom().build()).useSystemProperties().build();
    }

    /**
     * Sends a GET request and returns the response body, whatever its status code: Perfecto reports
     * its errors in the body.
     *
     * @throws IOException when no response is received
     */
    String getURLContent(final String url, final PerfectoConnectionParameters perfectoConnectionParameters) throws IOException {
        // try-with-resources closes the response, releasing its connection, only after the body
        // has been read.
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            logger.debug("GET " + hidePassword(url) + ": " + response.getStatusLine());
            // A response without an entity yields an empty string rather than null.
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    void cleanup() {
        try {
            httpClient.close();
        } catch (final IOException e) {
            logger.error("Error closing the HTTP client: " + e.getMessage());
        }
    }

    /**
     * Keeps the parameter name and replaces its value, up to the next & or the end, with ****;
     * with P being PASSWORD_PARAM, a?Pabc&b=1 becomes a?P****&b=1.
     */
    private static String hidePassword(final String url) {
        return url.replaceAll("(" + PerfectoHttpClientImplUtils.PASSWORD_PARAM + ")[^&]*", "$1****");
    }
}
