/*
 * Sends JSON or multipart bodies to the backend over HttpURLConnection, with the endpoint path
 * appended to the api_base_url string resource. Every public call funnels into request. request
 * maps the outcome to one string: the body on 2xx, the status code as text otherwise, and null on
 * an IO failure. postJsonSyncServerTime also copies the response Date header into serverTime.
 */
package com.torvitro.hitmeup.api;

import android.content.Context;

import com.torvitro.hitmeup.R;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import okio.Buffer;

import org.json.JSONObject;

/**
 * Talks to the backend. Each call returns the response body on a 2xx status, the status code as a
 * string otherwise, and null when the server can't be reached: what ErrorHandler.handleResponseCode
 * reads.
 */
public class ApiClient {

    /**
     * Server time in seconds, taken from the Date header of the last postJsonSyncServerTime call.
     */
    public static long serverTime;

    /**
     * Content type of every JSON call; multipart calls take theirs from the request body.
     */
    private static final String JSON = "application/json; charset=utf-8";

    public static String postJson(String endpoint, JSONObject params, Context context) {
        return request("POST", endpoint, JSON, utf8(params), context, false);
    }

    public static String postJsonSyncServerTime(String endpoint, JSONObject params, Context context) {
        return request("POST", endpoint, JSON, utf8(params), context, true);
    }

    public static String deleteJson(String endpoint, JSONObject params, Context context) {
        return request("DELETE", endpoint, JSON, utf8(params), context, false);
    }

    public static String postMultipart(String endpoint, RequestBody requestBody, Context context) {
        // The OkHttp body is written into an okio Buffer so its bytes go through the same
        // connection path as JSON. A write failure returns null, as a network error does.
        Buffer buffer = new Buffer();
        try {
            requestBody.writeTo(buffer);
        } catch (IOException e) {
            return null;
        }
        return request("POST", endpoint, requestBody.contentType().toString(), buffer.readByteArray(), context, false);
    }

    private static String request(String method, String endpoint, String contentType, byte[] body,
            Context context, boolean syncServerTime) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(context.getString(R.string.api_base_url) + endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // A connect or read timeout surfaces as an IOException and so as null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            int status = connection.getResponseCode();
            // The Date header is in milliseconds and 0 when absent; for example, 1234567000 ms
            // gives a serverTime of 1234567.
            long date = connection.getHeaderFieldDate("Date", 0);
            if (syncServerTime && date > 0) {
                serverTime = date / 1000L;
            }
            // A 404 returns "404", and the error body is not read.
            if (status < 200 || status >= 300) {
                return String.valueOf(status);
            }
            return read(connection.getInputStream());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // The connection is released on every path, errors included.
                connection.disconnect();
            }
        }
    }

    private static byte[] utf8(JSONObject params) {
        return params.toString().getBytes(Charset.forName("UTF-8"));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies the stream in 4096-byte chunks until read returns -1, then decodes it all at once
        // as UTF-8, so multibyte characters split across chunks stay intact.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
