package com.quatera.pokey.remote;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds form-encoded request bodies.
 */
public class Http {

    /**
     * Appends key=value, both URL-encoded, with "&" before every pair but the first. A null value
     * is sent empty.
     */
    public static void addToPayload(StringBuilder payload, String key, String value) {
        try {
            // The first pair gets no separator, so the builder must be empty or hold whole pairs;
            // a=1 then b="x y" gives a=1&b=x+y.
            if (payload.length() > 0) {
                payload.append('&');
            }
            payload.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
