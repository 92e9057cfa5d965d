/*
 * Both fields are final, so a snapshot never changes after it is made.
 */
package com.iflytek.fsp.shield.android.sdk.http;

/**
 * Bytes of a response read so far, of max
 */
public class ApiProgress {

    public final long total;
    public final long max;

    public ApiProgress(long total, long max) {
        this.total = total;
        this.max = max;
    }
}
