package com.linecorp.trident.interop.network;

import java.net.HttpURLConnection;

final class HttpURLConnectionUtils {
    private HttpURLConnectionUtils() {
    }

    /**
     * One "Name: value" line per header value, in the order received; the status line, which has
     * no name, is left out. Empty when there are no headers.
     */
    static String getResponseHeaders(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder();
        // HttpURLConnection gives no header count, so indices are walked until the first one that
        // has no field.
        for (int i = 0; connection.getHeaderField(i) != null; i++) {
            String name = connection.getHeaderFieldKey(i);
            // The status line is the entry with a null key.
            if (name != null) {
                sb.append(name).append(": ").append(connection.getHeaderField(i)).append('\n');
            }
        }
        return sb.toString();
    }
}
