/*
 * Checked, message-only exception; the submit builders throw it when required parameters are
 * missing.
 */
package com.iflytek.drippaysdk.exception;

/**
 * SDK异常
 */
public class DripPayException extends Exception {

    public DripPayException(String message) {
        super(message);
    }
}
