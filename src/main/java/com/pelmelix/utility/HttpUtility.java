/*
 * Blocking HTTP GET that returns the whole response body as one string, holding the calling thread
 * for up to both timeouts.
 */
package com.pelmelix.utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP helpers.
 */
public class HttpUtility {
    /**
     * GETs the URL and returns the body as UTF-8 text; an answer other than 2xx throws.
     */
    public static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both timeouts are 10 seconds; a stalled connect or read throws SocketTimeoutException,
        // which is an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, 301 / 100 is 3
            // and throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, including the thrown error and the read failing, so the
            // connection is always released.
            connection.disconnect();
        }
    }
}
