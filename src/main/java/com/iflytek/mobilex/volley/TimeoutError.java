/*
 * Signals a request that timed out, keeping the underlying cause.
 */
package com.iflytek.mobilex.volley;

/**
 * The request timed out
 */
public class TimeoutError extends VolleyError {

    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
