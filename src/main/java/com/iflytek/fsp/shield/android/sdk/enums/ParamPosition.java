/*
 * Signing skips HEAD parameters, and encryption gathers FORM and BODY parameters into one form
 * parameter.
 */
package com.iflytek.fsp.shield.android.sdk.enums;

/**
 * Where a request parameter goes: a header, the query, a "{name}" in the path, the form, or the
 * raw body
 */
public enum ParamPosition {
    HEAD, QUERY, PATH, FORM, BODY
}
