/*
 * Routes log calls at each priority through one private log method, which checks the current
 * Builder and writes to a file, to logcat, or to both. The configuration lives in a volatile field
 * that init replaces, and each call reads it once, so a concurrent init can't mix two
 * configurations within one message. File writes are synchronized so lines from different threads
 * don't interleave. With crash logging on, init also puts an uncaught-exception handler in front
 * of the existing one.
 */
package com.iflytek.logger;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具: 输出到logcat和/或文件. 未调用init时只输出到logcat.
 */
public class UnicLog {
    /**
     * 写入方式: 按位组合
     */
    public static final int WRITE_LOGCAT = 1;
    public static final int WRITE_FILE = 2;

    /**
     * Starts as a default Builder (logcat only, enabled), so logging works before init.
     */
    private static volatile Builder sConfig = new Builder();

    public static void init(Builder builder) {
        sConfig = builder;
        if (builder.crashLogEnable) {
            final IFreakOut freakOut = new FreakOut();
            // The current default handler is captured here and called after FreakOut, so the
            // platform's own crash handling still runs.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    freakOut.handle(e);
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            });
        }
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        Builder config = sConfig;
        if (!config.globalEnable) {
            return;
        }

        // A throwable's stack trace is appended on a new line; with no throwable, a null msg
        // becomes the text null.
        String text = tr == null ? String.valueOf(msg) : msg + "\n" + stackTrace(tr);
        boolean written = (config.writeType & WRITE_FILE) != 0 && writeFile(config.destPath, priority, tag, text);
        // The file is tried only when WRITE_FILE is set. Logcat gets the line when WRITE_LOGCAT is
        // set, or when nothing was written and nativeEnableIfNotInit holds: with writeType
        // WRITE_FILE and no destPath, writeFile returns false and the line still reaches logcat.
        if ((config.writeType & WRITE_LOGCAT) != 0 || (!written && config.nativeEnableIfNotInit)) {
            Log.println(priority, tag, text);
        }
    }

    private static synchronized boolean writeFile(String path, int priority, String tag, String text) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        // Opens in append mode, so each call adds one line to the existing file.
        try (FileWriter writer = new FileWriter(file, true)) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // The priority indexes the string, so Log.VERBOSE (2) gives V and Log.ERROR (6) gives
            // E; each line starts with a millisecond timestamp.
            writer.write(time + " " + "??VDIWEA".charAt(priority) + "/" + tag + ": " + text + "\n");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String stackTrace(Throwable tr) {
        StringWriter writer = new StringWriter();
        tr.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 日志配置
     */
    public static class Builder {
        // 文件写入失败时仍输出到logcat
        private boolean nativeEnableIfNotInit = true;
        private String destPath;
        private int writeType = WRITE_LOGCAT;
        private boolean crashLogEnable;
        private boolean globalEnable = true;

        public Builder setNativeEnableIfNotInit(boolean enable) {
            this.nativeEnableIfNotInit = enable;
            return this;
        }

        /**
         * 日志文件路径
         */
        public Builder setDestPath(String destPath) {
            this.destPath = destPath;
            return this;
        }

        /**
         * {@link #WRITE_LOGCAT}, {@link #WRITE_FILE} 或两者之和
         */
        public Builder setWriteType(int writeType) {
            this.writeType = writeType;
            return this;
        }

        /**
         * 未捕获的异常交给 {@link FreakOut} 写入日志
         */
        public Builder setCrashLogEnable(boolean enable) {
            this.crashLogEnable = enable;
            return this;
        }

        /**
         * 总开关
         */
        public Builder setGlobalEnable(boolean enable) {
            this.globalEnable = enable;
            return this;
        }
    }
}
