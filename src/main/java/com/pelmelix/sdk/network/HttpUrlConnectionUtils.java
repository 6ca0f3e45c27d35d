/*
 * Sends SDK API requests as HTTP or HTTPS POSTs and turns the replies into ApiResponseMessage
 * objects. A caller usually gets a builder from newRequestBuilder, which fills in SDK version, key
 * and current permission state, then passes the built message to postMessage, which encodes it
 * with the message ADAPTER. Every posting path ends in postBytesWithType: it opens and configures
 * the connection, gzips large bodies, writes the body at a fixed length and hands the connection
 * to readResponse. A decoded message comes back only for HTTP 200 with a decodable body. Other
 * statuses and decode failures give null, and an unsupported URL scheme gives a failed message.
 */
package com.pelmelix.sdk.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.PermissionChecker;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class HttpUrlConnectionUtils {
    /**
     * Value sent in the Content-Type header; toString returns the MIME string, which
     * postBytesWithType writes into the header unchanged.
     */
    public enum RequestContentType {
        JSON("application/json"), PROTOCOL_BUFFERS("application/x-protobuf");

        private final String contentType;

        RequestContentType(String contentType) {
            this.contentType = contentType;
        }

        @Override
        public String toString() {
            return contentType;
        }
    }

    /**
     * The result of openConnection is cast to HttpsURLConnection, so the URL must use https;
     * postBytesWithType only calls this after checking the scheme.
     */
    public static HttpsURLConnection openHttpsConnection(URL url) throws IOException {
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        configureConnection(conn);

        return conn;
    }

    /**
     * Sets up every connection as an uncached POST that both writes a body and reads a reply. The
     * Content-Type set here is later replaced in postBytesWithType, while Accept stays
     * application/json. It must run before anything is written, because method and request
     * properties cannot change once the connection is connected.
     */
    private static void configureConnection(HttpURLConnection conn) throws IOException {

        // Only logs the timeouts; they keep whatever values the connection already has.
        M2SdkLogger.getLogger().v("HttpURLConnectionUtils", "Timeouts = " + conn.getConnectTimeout() + ", " + conn.getReadTimeout());
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("charset", "utf-8");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
    }

    /**
     * Returns an unbuilt builder pre-filled from the M2SDKModel singleton and the device, so
     * callers can add their own fields before build(). Each permission field is 1 when its
     * PermissionChecker refresh call returns true and 0 otherwise.
     */
    public static ApiRequestMessage.Builder newRequestBuilder(Context context) {
        ApiRequestMessage.Builder requestMessage = new ApiRequestMessage.Builder();

        M2SDKModel model = M2SDKModel.getInstance();

        requestMessage.version(M2SDKModel.SDK_VERSION)
                .company_id(model.company_id)
                .api_key(model.getAPIKey())
                .version_code(M2SDKModel.SDK_VERSION_CODE)
                .android_version(android.os.Build.VERSION.SDK_INT)
                .permission_location(PermissionChecker.refreshFineLocation(context) ? 1 : 0)
                .permission_read_phone_state(PermissionChecker.refreshPhoneState(context) ? 1 : 0);

        return requestMessage;
    }

    /**
     * Encodes the message to bytes with its ADAPTER and always posts it as protocol buffers.
     */
    public static ApiResponseMessage postMessage(URL url, ApiRequestMessage message)
            throws IOException {
        byte[] body = ApiRequestMessage.ADAPTER.encode(message);

        return postBytesWithType(url, body, RequestContentType.PROTOCOL_BUFFERS);
    }

    /**
     * For bodies the caller has already encoded; the content type is fixed to protocol buffers.
     */
    public static ApiResponseMessage postBytes(URL url, byte[] body)
            throws IOException {

        return postBytesWithType(url, body, RequestContentType.PROTOCOL_BUFFERS);
    }

    @SuppressLint("NewApi")
    public static ApiResponseMessage postBytesWithType(URL url, byte[] body, RequestContentType contentType)
            throws IOException {
        HttpURLConnection conn = null;

        // The scheme check ignores case; any scheme other than http or https returns a failed
        // response without opening a connection or throwing.
        if (url.getProtocol().equalsIgnoreCase("https")) {
            conn = openHttpsConnection(url);
        } else if (url.getProtocol().equalsIgnoreCase("http")) {
            conn = (HttpURLConnection) url.openConnection();
            configureConnection(conn);
        } else {
            return (new ApiResponseMessage.Builder())
                    .success(false)
                    .details("Invalid URL protocol")
                    .build();
        }

        // request no response compression
        conn.setRequestProperty("Accept-Encoding", "");
        // declare the content-type
        conn.setRequestProperty("Content-Type", contentType.toString());

        // compress the data using gzip manually if it is larger than 860 bytes
        ByteArrayOutputStream compressedData = new ByteArrayOutputStream();

        // Example: an 860-byte body goes out as identity and an 861-byte body is gzipped, so the
        // Content-Encoding header always matches the bytes held in compressedData.
        if (body.length > 860 /* bytes */) {
            conn.setRequestProperty("Content-Encoding", "gzip");
            GZIPOutputStream gzip = new GZIPOutputStream(compressedData);
            gzip.write(body);
            gzip.flush();
            // close() finishes the gzip stream and writes its trailer into compressedData; without
            // it the buffered bytes would be incomplete and the length below would be wrong.
            gzip.close();
        } else {
            conn.setRequestProperty("Content-Encoding", "identity");
            compressedData.write(body, 0, body.length);
        }

        // The length is measured after compression because those are the bytes sent;
        // setFixedLengthStreamingMode then requires exactly this many bytes to be written.
        int compressedByteCount = compressedData.toByteArray().length;
        // state the content length explicitly
        conn.setRequestProperty("Content-Length", Integer.toString(compressedByteCount));
        conn.setFixedLengthStreamingMode(compressedByteCount);

        ApiResponseMessage response;
        try {
            // Try-with-resources closes the output stream before the response is read.
            try (OutputStream outputStream = conn.getOutputStream()) {
                compressedData.writeTo(outputStream);
            }
            compressedData.flush();
            compressedData.close();

            response = readResponse(conn);
        } finally {
            // Runs whether writing or reading throws, so the connection is released on every path;
            // IOExceptions still reach the caller.
            conn.disconnect();
        }

        return response;
    }

    /**
     * Reads the whole body only for HTTP 200, copying it in 512-byte chunks into a growable
     * buffer, then decodes it as an ApiResponseMessage. Decode failures, including Errors, are
     * logged with URL and status and become null, and so does any non-200 status.
     */
    private static ApiResponseMessage readResponse(HttpURLConnection connection)
            throws IOException {
        M2SdkLogger logger = M2SdkLogger.getLogger();

        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            InputStream stream = null;

            ByteArrayBuffer buffer = new ByteArrayBuffer(50);

            stream = new BufferedInputStream(connection.getInputStream());
            byte[] data = new byte[512];
            int current = 0;

            try {
                while ((current = stream.read(data)) != -1) {
                    buffer.append(data, 0, current);
                }
            } finally {
                stream.close();
            }

            try {
                return ApiResponseMessage.ADAPTER.decode(buffer.toByteArray());
            } catch (Exception e) {
                logger.e("HttpURLConnectionUtils", "Exception Parsing Response", connection.getURL().toString() + " - " + connection.getResponseCode() + " - " + e.getMessage());
                return null;
            } catch (Error error) {
                logger.e("HttpURLConnectionUtils", "Error Parsing Response", connection.getURL().toString() + " - " + connection.getResponseCode() + " - " + error.getMessage());
                return null;
            }
        } else {
            // shouldRecover is false only for 408, 502 and 504, and is passed to the logger along
            // with the bad-status entry.
            boolean shouldRecover = (responseCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT) &&
                    (responseCode != HttpURLConnection.HTTP_BAD_GATEWAY) &&
                    (responseCode != HttpURLConnection.HTTP_GATEWAY_TIMEOUT);

            logger.e("HttpURLConnectionUtils", "Bad Response Code",
                    connection.getURL().toString() + " - " + connection.getResponseCode() + " - " +
                            connection.getResponseMessage(), shouldRecover);
        }

        return null;
    }
}
