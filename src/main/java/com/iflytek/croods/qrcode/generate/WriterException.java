/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.iflytek.croods.qrcode.generate;

/**
 * 内容无法编码为二维码（如内容过长）
 */
public class WriterException extends Exception {

    public WriterException(String message) {
        super(message);
    }
}
