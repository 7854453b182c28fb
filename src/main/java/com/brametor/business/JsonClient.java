/*
 * Posts requests to the server's JSON API and turns each answer into a JSONArray. read builds a
 * URL-encoded form from the caller's Bundle, an optional action and the session fields, posts it
 * and parses the body; write streams a file as the body and puts the session fields in the query
 * string. Both go through open for the timeouts and POST setup, and appendSessionParams reads the
 * MAC and BusinessGlobal's static session state on every call. Failures come back as null or
 * false, not exceptions, and calls block until the answer is read, so they belong off the main
 * thread.
 */
package com.brametor.business;

import android.os.Bundle;

import com.brametor.common.FileLog;
import com.brametor.utils.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Blocking client of the server's JSON API: each call is a POST to AppConfig.JSON_URI plus the method name, with the
 * device MAC and, when known, the session and user id added to the caller's parameters.
 */
public class JsonClient {

    /**
     * Constant names are sent verbatim as the last path segment through name(), so renaming a
     * constant changes the endpoint that is called.
     */
    public enum ApiMethod {
        mac_status, mac_register, login, logout, heartbeat, user_info, alert, company_code, user_register, re_verify,
        forgot_pwd, forgot_pin, user_pin_update, channel, like_live, like_live_add, like_live_del, like_vod,
        like_vod_add, like_vod_del, pvr, vod, vod_related, vod_ad, vod_ad_select, pkg_subpkg_vod, smtpkg_vod,
        pkg_vod_channel, subpkg_vod_channel, smtpkg_vod_channel, user_contact, user_contact_update, user_cc,
        user_cc_update, user_pwd_update, isp_channel, pkg_live, isp_pkg_live, isp_pkg_live_channel, pkg_live_channel, order_review,
        order_add, order_del, email_myepg, download_apk, report_bug
    }

    /**
     * The connect limit is 15 s; the read limit of 30 s applies to each wait for data, not to the
     * whole body.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public JSONArray read(ApiMethod method) {
        return read(method, null, null);
    }

    public JSONArray read(ApiMethod method, Bundle params) {
        return read(method, null, params);
    }

    /**
     * The answer as an array (a single object is wrapped in one), or null on a network error, a status other than
     * 200 or an answer that is not JSON.
     */
    public JSONArray read(ApiMethod method, String action, Bundle params) {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                // Every non-null value is sent through toString, so an int 5 goes as "5"; keys
                // whose value is null are left out.
                Object value = params.get(key);
                if (value != null)
                    appendParam(form, key, value.toString());
            }
        }
        if (action != null)
            appendParam(form, "action", action);
        // Session fields come last, and each is skipped when the caller's Bundle already holds
        // that key, so a caller can pass its own mac, session or uid.
        appendSessionParams(form, params);

        HttpURLConnection connection = null;
        try {
            connection = open(AppConfig.JSON_URI + method.name(), "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is written and the stream closed before getResponseCode, which sends the
            // request and waits for the status.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // The body of a non-200 answer is never read; only the status code is logged.
            if (code != HttpURLConnection.HTTP_OK) {
                FileLog.Logd("JsonClient", "%s: HTTP %d", method.name(), code);
                return null;
            }
            return parse(readBody(connection));
        } catch (Exception e) {
            FileLog.Logd("JsonClient", "%s: %s", method.name(), e.toString());
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Uploads the file as the request body; true when the server answers success 1.
     */
    public boolean write(ApiMethod method, File file) {
        // There is no form body here, so the session fields go in the query string; params is
        // null, so each of mac, session and uid is added whenever it is known.
        StringBuilder query = new StringBuilder();
        appendSessionParams(query, null);

        HttpURLConnection connection = null;
        try {
            // With no MAC, session or uid the query is empty and the URL ends in a bare "?".
            connection = open(AppConfig.JSON_URI + method.name() + "?" + query, "application/octet-stream");
            // Content-Length is set to the file size and the file is streamed, never held whole in
            // memory; sending a different number of bytes makes the connection throw, which the
            // catch turns into false.
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                FileLog.Logd("JsonClient", "%s: HTTP %d", method.name(), code);
                return false;
            }
            JSONArray answer = parse(readBody(connection));
            // Only the first element is checked: a missing "success" gives optInt 0 and so false,
            // and an empty array makes getJSONObject throw, which is also caught as false.
            return answer != null && answer.getJSONObject(0).optInt("success") == 1;
        } catch (Exception e) {
            FileLog.Logd("JsonClient", "%s: %s", method.name(), e.toString());
            return false;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static HttpURLConnection open(String uri, String contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }

    private static void appendSessionParams(StringBuilder form, Bundle params) {
        // getMac queries the network interfaces again on each request instead of using the cached
        // value from getExistingMac.
        String mac = BusinessGlobal.getMac();
        if (mac != null && (params == null || !params.containsKey("mac")))
            appendParam(form, "mac", mac);
        if (BusinessGlobal.sessionId != null && (params == null || !params.containsKey("session")))
            appendParam(form, "session", BusinessGlobal.sessionId);
        // A userId of 0 counts as no user logged in, so uid is left out.
        if (BusinessGlobal.userId != 0 && (params == null || !params.containsKey("uid")))
            appendParam(form, "uid", String.valueOf(BusinessGlobal.userId));
    }

    private static void appendParam(StringBuilder form, String key, String value) {
        try {
            // The separator goes in only when the form already has content, so the first pair has
            // no leading "&"; key "a b" with value "x&y" becomes "a+b=x%26y".
            if (form.length() > 0)
                form.append('&');
            form.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this path is not expected to run; it only
            // satisfies the checked exception.
            throw new RuntimeException(e);
        }
    }

    private static String readBody(HttpURLConnection connection) throws Exception {
        // The whole body is read into memory and decoded as UTF-8 whatever charset the response
        // declares.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                body.write(buffer, 0, count);
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static JSONArray parse(String body) throws Exception {
        // An empty body makes nextValue throw, and a top-level string or number fails the cast
        // below; both reach the callers' catch and give null or false.
        Object value = new JSONTokener(body).nextValue();
        if (value instanceof JSONArray)
            return (JSONArray) value;
        // A single object is wrapped so callers always index an array: {"success":1} becomes
        // [{"success":1}].
        JSONArray wrapped = new JSONArray();
        wrapped.put((JSONObject) value);
        return wrapped;
    }
}
