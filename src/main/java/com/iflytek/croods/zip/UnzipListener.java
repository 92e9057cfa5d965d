/*
 * Callback set for ZipUtils.unZip: start, progress percentages, then success with the destination
 * or fail.
 */
package com.iflytek.croods.zip;

/**
 * Progress of {@link ZipUtils#unZip}, called on the thread that started it
 */
public interface UnzipListener {

    void start();

    /**
     * @param percent 0 to 100
     */
    void progress(int percent);

    void success(String destPath);

    void fail();
}
