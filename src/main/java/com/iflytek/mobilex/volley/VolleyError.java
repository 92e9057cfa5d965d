/*
 * Checked exception for a request without a usable response, built from a message or a cause.
 */
package com.iflytek.mobilex.volley;

/**
 * A request that got no usable response
 */
public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
