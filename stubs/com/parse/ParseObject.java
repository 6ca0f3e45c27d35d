// Parse (not served): small working replacement of ParseObject. save() creates (POST) or updates (PUT)
// the object through Parse's REST API on the configured server.
package com.parse;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParseObject {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final String className;
    private final Map<String, Object> data = new HashMap<>();
    String objectId;

    public ParseObject(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Accepts null, later sent as JSON null; Parse throws IllegalArgumentException for a null
     * value.
     */
    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** The REST path below the server, e.g. classes/DataRequest. */
    String path() {
        return "classes/" + className;
    }

    public synchronized void save() throws ParseException {
        Parse.Configuration configuration = Parse.configuration;
        if (configuration == null) {
            throw new ParseException(ParseException.CONNECTION_FAILED, "Parse is not initialized");
        }
        try {
            JSONObject body = new JSONObject();
            // Every field is sent on each save, also on updates; Parse sends only the fields
            // changed since the last save.
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                body.put(entry.getKey(), encode(entry.getValue()));
            }
            String url = configuration.server + path() + (objectId == null ? "" : "/" + objectId);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(objectId == null ? "POST" : "PUT");
            connection.setRequestProperty("X-Parse-Application-Id", configuration.applicationId);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject answer = new JSONObject(in == null ? "{}" : read(in));
            if (status >= 400) {
                throw new ParseException(answer.optInt("code", ParseException.CONNECTION_FAILED),
                        answer.optString("error", "HTTP " + status));
            }
            if (answer.has("objectId")) {
                objectId = answer.getString("objectId");
            }
        } catch (ParseException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException(ParseException.CONNECTION_FAILED, e.toString());
        }
    }

    /**
     * Returns nothing, unlike Parse, whose saveInBackground returns a Task.
     */
    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            ParseException error = null;
            try {
                save();
            } catch (ParseException e) {
                error = e;
            }
            final ParseException result = error;
            if (callback != null) {
                main.post(() -> callback.done(result));
            }
        });
    }

    private static Object encode(Object value) throws Exception {
        if (value instanceof ParseObject) {
            ParseObject pointee = (ParseObject) value;
            if (pointee.objectId == null) {
                pointee.save();
            }
            return new JSONObject().put("__type", "Pointer").put("className", pointee.className)
                    .put("objectId", pointee.objectId);
        }
        if (value instanceof Date) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JSONObject().put("__type", "Date").put("iso", iso.format((Date) value));
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
