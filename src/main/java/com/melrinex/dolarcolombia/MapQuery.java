package com.melrinex.dolarcolombia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds the query string of the rates service's URLs.
 */
public class MapQuery {

    static String urlEncodeUTF8(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Each entry becomes key=value, both URL-encoded as UTF-8, and the pairs are joined by '&'.
     */
    public static String urlEncodeUTF8(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(urlEncodeUTF8(entry.getKey().toString()))
                    .append("=")
                    .append(urlEncodeUTF8(entry.getValue().toString()));
        }
        return sb.toString();
    }
}
