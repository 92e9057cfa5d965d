/*
 * BaseApp signs, and RequestUtil sends, name() of these values as the HTTP method.
 */
package com.iflytek.fsp.shield.android.sdk.enums;

/**
 * HTTP methods of gateway requests
 */
public enum Method {
    GET, POST, PUT, DELETE
}
