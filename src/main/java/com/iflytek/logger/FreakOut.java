/*
 * Turns a throwable into one text block made of its stack trace followed by the trace of each
 * cause in its chain, and logs it as an error; returns false only for null.
 */
package com.iflytek.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Uncaught Exception异常捕获器默认实现.
 * 
 */
public class FreakOut implements IFreakOut {
    private static final String TAG = "CROODS_CRASH";

    @Override
    public boolean handle(Throwable ex) {
        if (ex == null) {
            return false;
        }

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        ex.printStackTrace(printWriter);

        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        printWriter.close();

        UnicLog.e(TAG, result.toString());
        return true;
    }
}
