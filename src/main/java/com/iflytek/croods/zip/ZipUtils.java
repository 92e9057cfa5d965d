/*
 * Opens archives with zip4j, checks passwords and extracts archives in the background while
 * reporting progress. unZip first checks every entry path against the target directory. It then
 * starts extractAll on zip4j's own thread and polls the ProgressMonitor on a Handler every 20 ms,
 * forwarding start, progress, success or fail to the listener.
 */
package com.iflytek.croods.zip;

import android.os.Handler;
import android.text.TextUtils;

import com.iflytek.mobilex.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

public class ZipUtils {
    private static final int PROGRESS_INTERVAL_MS = 20;

    /**
     * Entry names are decoded as GBK; null is returned both for an archive zip4j rejects as
     * invalid and when opening throws.
     */
    public static ZipFile getValidZipFile(String filePath) {
        ZipFile zipFile;
        try {
            zipFile = new ZipFile(filePath);
            zipFile.setFileNameCharset("GBK");

            if (zipFile.isValidZipFile())
                return zipFile;
            else
                return null;

        } catch (ZipException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Must be called on a thread with a Looper, because the polling Handler is created on the
     * calling thread and the listener callbacks run there. With a null listener, extraction still
     * starts but nothing reports its outcome.
     */
    public static void unZip(final ZipFile zipFile, String password, final String destPath,
                             final UnzipListener listener) throws ZipException {
        if (zipFile == null)
            throw new ZipException("Zip Model is null");

        File outDir = new File(destPath);
        if (!outDir.isDirectory() && !outDir.exists()) {
            outDir.mkdir();
        }

        if (!TextUtils.isEmpty(password))
            zipFile.setPassword(password);

        // Runs before extraction starts, so an archive with an escaping entry throws before any
        // file is written.
        checkEntryPaths(zipFile, outDir);

        final ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
        // With run-in-thread set, extractAll returns at once and the monitor is the only source of
        // the result.
        zipFile.setRunInThread(true);
        zipFile.extractAll(destPath);

        if (listener == null)
            return;

        listener.start();
        final Handler handler = new Handler();
        // Poll the extraction progress until it fails or completes
        handler.postDelayed(new Runnable() {
            private int prePercent = -1;

            @Override
            public void run() {
                // On error, fail is reported, destPath is handed to FileUtils.deleteFile and
                // polling stops.
                if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                    listener.fail();
                    FileUtils.deleteFile(destPath);
                    handler.removeCallbacks(this);
                    return;
                }
                int percentDone = progressMonitor.getPercentDone();
                if (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
                    // Progress is reported only when the percentage rises, so polls at an
                    // unchanged value send nothing.
                    if (percentDone > prePercent) {
                        listener.progress(percentDone);
                        prePercent = percentDone;
                    }
                    handler.postDelayed(this, PROGRESS_INTERVAL_MS);
                } else {
                    listener.success(destPath);
                    handler.removeCallbacks(this);
                }
            }
        }, PROGRESS_INTERVAL_MS);
    }

    private static void checkEntryPaths(ZipFile zipFile, File outDir) throws ZipException {
        try {
            String basePath = outDir.getCanonicalPath();
            // The trailing separator stops a sibling such as /data/out2 from passing as inside
            // /data/out.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            for (FileHeader fileHeader : fileHeaders) {
                String targetPath = new File(outDir, fileHeader.getFileName()).getCanonicalPath();
                // Canonical paths resolve .. segments, so an entry like ../x fails here; an entry
                // resolving to the directory itself is allowed.
                if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix))
                    throw new ZipException("Entry is outside of the target dir: " + fileHeader.getFileName());
            }
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }

    /**
     * Checks the password by reading every entry to the end and discarding the data; any exception
     * gives false and an archive with no entries gives true. The password stays set on zipFile
     * afterwards.
     */
    public static boolean verifyPassword(ZipFile zipFile, String password) {
        if (zipFile == null)
            return false;

        if (TextUtils.isEmpty(password))
            return false;

        try {
            zipFile.setPassword(password);
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            for (FileHeader fileHeader : fileHeaders) {
                // The stream is closed also when a read fails partway.
                try (InputStream inputStream = zipFile.getInputStream(fileHeader)) {
                    byte[] readBuff = new byte[0x4000];
                    while ((inputStream.read(readBuff)) != -1) {
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
