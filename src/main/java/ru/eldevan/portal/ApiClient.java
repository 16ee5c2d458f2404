/*
 * Builds portal addresses from the shared static baseUrl and makes blocking HTTP calls over
 * HttpURLConnection. download sends a GET to a full URL, and post encodes a map as a form body and
 * sends it to baseUrl plus a path. Both pass the connection to read, which turns any status of 400
 * or above into an IOException and otherwise collects the whole body into a byte array. Both
 * disconnect in finally whether read returns or throws. Because baseUrl is a mutable static, each
 * call uses whatever value was set last, and the tests point it at a local server.
 */
package ru.eldevan.portal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP-клиент портала: адрес сервера, скачивание файлов и POST-формы.
 */
public final class ApiClient {
    /** Адрес портала; по умолчанию — эта машина. */
    public static String baseUrl = "http://localhost:8080";

    /**
     * The class has only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private ApiClient() {}

    public static String url(String path) {
        return baseUrl + path;
    }

    /** GET; IOException, если сервер ответил ошибкой. */
    public static byte[] download(Context ctx, String url) throws IOException {
        // Opening the connection does not send anything yet; the GET goes out when read calls
        // getResponseCode.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            return read(c);
        } finally {
            c.disconnect();
        }
    }

    /** POST параметров формой на url(path); IOException, если сервер ответил ошибкой. */
    public static byte[] post(Context ctx, String path, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            // Each key and value is URL-encoded as UTF-8, and '&' is added only before the second
            // and later pairs, so {a=1, b=x y} becomes a=1&b=x+y in the map's iteration order.
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                .append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        try {
            c.setRequestMethod("POST");
            // setDoOutput has to come before getOutputStream, and the body is written and its
            // stream closed before read asks for the response.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return read(c);
        } finally {
            c.disconnect();
        }
    }

    private static byte[] read(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // The status is checked before getInputStream is touched, so an error carries its code and
        // URL, as in "HTTP 404 …", instead of a body.
        if (code >= 400) throw new IOException("HTTP " + code + " " + c.getURL());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            // Copies the body in 8 KB chunks until read reports end of stream.
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return buf.toByteArray();
        }
    }
}
