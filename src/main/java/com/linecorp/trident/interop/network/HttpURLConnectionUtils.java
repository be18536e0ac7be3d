package com.linecorp.trident.interop.network;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

final class HttpURLConnectionUtils {
    private HttpURLConnectionUtils() {
    }

    /**
     * One "Name: value" line per header value, in the order received; the status line, which has
     * no name, is left out. Empty when there are no headers.
     */
    static String getResponseHeaders(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null) {
                continue;
            }
            for (String value : header.getValue()) {
                sb.append(header.getKey()).append(": ").append(value).append('\n');
            }
        }
        return sb.toString();
    }
}
