package com.torbetia.alexandrov.library.utils;

import android.util.Log;

import com.torbetia.alexandrov.library.LibraryDefines;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

/**
 * Blocking HTTP GET helpers with the connect and read timeouts of LibraryDefines. Any failure
 * (bad URL, refused connection, timeout, a status other than 200) gives null. Call them off the
 * main thread.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * The response body decoded with the charset of its Content-Type (UTF-8 when none), or null.
     */
    public static String readHttp(String url) {
        HttpURLConnection connection = null;
        try {
            // open disconnects by itself when it returns null. connection then stays null, so the
            // finally block does not repeat the disconnect.
            connection = open(url);
            if (connection == null) {
                return null;
            }

            // The whole body is held in memory before it is decoded.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            InputStream input = connection.getInputStream();
            try {
                copy(input, buffer);
            } finally {
                input.close();
            }
            return new String(buffer.toByteArray(), getCharset(connection.getContentType()));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "readHttp " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the response body into file (replacing its content) and returns file, or null on
     * failure; a failed download may leave a partial file for the caller to delete.
     */
    public static File readHttp(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            if (connection == null) {
                return null;
            }

            InputStream input = connection.getInputStream();
            try {
                // Opened inside the outer try so the input is closed even when the file cannot be
                // opened. An existing file is truncated.
                OutputStream output = new FileOutputStream(file);
                try {
                    copy(input, output);
                } finally {
                    output.close();
                }
            } finally {
                // Both streams are closed before the finally block disconnects.
                input.close();
            }
            return file;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "readHttp " + url + " to " + file + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A connection whose response is 200 OK, or null for any other status.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(LibraryDefines.TIMEOUT_URL_CONNECTION_CONNECT_S));
        connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(LibraryDefines.TIMEOUT_URL_CONNECTION_READ_S));
        connection.setRequestMethod("GET");
        // Always fetch from the network rather than from a cached response.
        connection.setUseCaches(false);

        // This call sends the request and reads the status. Redirects within the same protocol are
        // followed first, so only the final status counts.
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            Log.w(TAG, "readHttp " + url + ": HTTP " + code);
            connection.disconnect();
            return null;
        }
        return connection;
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        // Copies in 8 KB chunks until end of stream; the output is neither flushed nor closed
        // here.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }

    private static Charset getCharset(String contentType) {
        if (contentType != null) {
            // Parameters are split on ';' and matched case-insensitively: "text/plain;
            // Charset=\"ISO-8859-1\"" gives ISO-8859-1.
            for (String part : contentType.split(";")) {
                String param = part.trim();
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    String name = param.substring(8).trim().replace("\"", "");
                    try {
                        return Charset.forName(name);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Unknown charset " + name);
                    }
                }
            }
        }
        return Charset.forName(DEFAULT_CHARSET);
    }
}
