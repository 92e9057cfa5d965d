/*
 * Downloads one URL into a temporary file next to its final name, resumes from the persisted
 * finished count with an HTTP Range request, and renames the file when it completes. run reports
 * status 0, then prepareConnection creates the directory, probes the length with a separate GET
 * and opens the real connection. download then handles a 206 response (seek and append), a 200
 * response (rewrite from zero), or a 416 response at full length (treated as done). Pause (5) and
 * cancel (4) arrive when another caller writes downloadStatus, which is checked after each buffer.
 * Failures delete the temporary file and store status 3 through DbHelper.
 */
package com.iflytek.plugin.download.downloader;

import android.text.TextUtils;

import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.mobilex.utils.StreamUtils;
import com.iflytek.plugin.download.entity.FileInfo;
import com.iflytek.plugin.download.listener.DownloadTaskCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下载状态: 0 等待, 1 下载中, 2 完成, 3 失败, 4 取消, 5 暂停
 */
public class FileDownloader extends BaseFileDownloader {

    private static final String TAG = FileDownloader.class.getSimpleName();

    /**
     * Minimum number of milliseconds between progress callbacks.
     */
    private static final long MIN_CALLBACK_INTERVAL = 1000;
    /**
     * Appended to the final path, so "a.zip" is written as "a.ziptempFile" until it is renamed.
     */
    private static final String TEMP_FILE_NAME = "tempFile";
    private static final int TIMEOUT_DELAY = 30 * 1000;
    /**
     * Set at construction, so the first progress report waits at least one second after the object
     * is created.
     */
    private long mLastSendTime = System.currentTimeMillis();
    /**
     * Byte count at the last progress report; speed is computed from the difference against this
     * value.
     */
    private long mLastPosition;

    /**
     * Relative to mDownloadDir and set only once download has a response; while it is null,
     * callbackError and cancel have no temporary file to delete.
     */
    private String tempFileName;
    private String realFilePath;

    public FileDownloader(FileInfo info, DownloadTaskCallback callback) {
        super(info, callback);
    }

    /**
     * 实例连接
     */
    protected HttpURLConnection prepareConnection() {
        // Returns null both when the directory cannot be created and on an IOException, after
        // callbackError has already stored status 3; run stops when it sees null.
        File dir = new File(mDownloadDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                callbackError();
                UnicLog.e(TAG, "文件不可写异常");
                return null;
            }
        }
        HttpURLConnection connection = null;
        try {
            // The length must be known before download decides whether to send a Range header.
            getLength();
            connection = createConnection(mDownloadUrl);
        } catch (IOException e) {
            UnicLog.e(TAG, e.getMessage(), e);
            callbackError();
        }
        return connection;
    }

    /**
     * Opens a separate GET with a 3 s connect timeout. Only a 200 response with a positive
     * Content-Length updates info and entity; otherwise the previously stored length stays.
     */
    private void getLength() throws IOException {
        URL url = new URL(info.getUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(3000);
        int length = -1;
        if (connection.getResponseCode() == 200) {
            length = connection.getContentLength();
        }
        if (length > 0) {
            info.setLength(length);
            entity.setSize(length);
        }
        connection.disconnect();
    }

    /**
     * 创建连接
     */
    private HttpURLConnection createConnection(String downloadUrl) throws IOException {
        // No request is sent here; it goes out when download first calls getResponseCode, after
        // the Range header has been set.
        URL url = new URL(downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_DELAY);
        connection.setReadTimeout(TIMEOUT_DELAY);
        return connection;
    }

    @Override
    public void run() {
        downloadStatus = 0;
        callback(downloadStatus, downloadsize, progress, speed);
        HttpURLConnection connection = prepareConnection();
        if (connection == null) {
            return;
        }
        // If the status became 5 while the connection was being prepared, the transfer is skipped.
        if (downloadStatus != 5) {
            download(connection);
        }
    }

    private void download(HttpURLConnection connection) {
        // Status 1 is persisted before any bytes arrive.
        downloadStatus = 1;
        info.setStatus(1);
        helper.updateData(info);
        callback(downloadStatus, downloadsize, progress, speed);
        RandomAccessFile randomAccessFile = null;
        InputStream is = null;
        FileOutputStream fs = null;
        // Bytes finished by an earlier paused run; writing resumes from this offset.
        long start = info.getFinished();
        byte[] buffer = new byte[1024 * 128];
        try {
            long total = info.getFinished();
            // A Range header is sent only for lengths above 128 KiB. For example, with a length of
            // 100000 no Range is sent, so a 200 response restarts the file from zero.
            if (info.getLength() > 1024 * 128) {
                // 分段请求
                connection.setRequestProperty("Range", "bytes=" + start + "-" + info.getLength());
            }
            int code = connection.getResponseCode();
            // May switch to a unique name and updates info's file name, so tempFileName is built
            // from that final name.
            realFilePath = getDownloadFilePath(mDownloadDir, connection);
            String tempPath = realFilePath + TEMP_FILE_NAME;
            tempFileName = info.getFileName() + TEMP_FILE_NAME;
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                // Mode "rwd" writes content synchronously; seek(start) places resumed bytes after
                // the existing ones.
                randomAccessFile = new RandomAccessFile(tempPath, "rwd");
                randomAccessFile.seek(start);
                is = connection.getInputStream();
                total = info.getFinished();
                // The loop ends at end of stream or when cancel sets status 4. Pause is checked
                // after the write, so the last buffer is counted before info is persisted.
                while (downloadStatus != 4) {
                    int len = is.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    randomAccessFile.write(buffer, 0, len);
                    total += len;
                    info.setFinished(total);
                    callbackListener(total, info.getLength());
                    if (downloadStatus == 5) {
                        helper.updateData(info);
                        downloadStatus = 5;
                        downloadsize = total;
                        speed = 0;
                        callback(downloadStatus, downloadsize, progress, speed);
                        return;
                    }
                }
                // After a cancel the status is 4, so the method falls through without renaming or
                // reporting.
                if (downloadStatus == 1) {
                    finishDownload(tempPath);
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                fs = new FileOutputStream(tempPath);
                // A 200 response carries the whole body, so the count restarts at 0 and
                // FileOutputStream truncates the temporary file.
                total = 0;
                while (downloadStatus != 4) {
                    int len = is.read(buffer);
                    if (len == -1) {
                        break;
                    }
                    fs.write(buffer, 0, len);
                    total += len;
                    info.setFinished(total);
                    callbackListener(total, info.getLength());
                    if (downloadStatus == 5) {
                        helper.updateData(info);
                        downloadStatus = 5;
                        downloadsize = total;
                        speed = 0;
                        callback(downloadStatus, downloadsize, progress, speed);
                        return;
                    }
                }
                if (downloadStatus == 1) {
                    finishDownload(tempPath);
                }
            } else {
                // 416: 请求范围无法满足，已下载长度等于总长度时视为完成，临时文件改名
                if (code == 416 && info.getFinished() == info.getLength()) {
                    finishDownload(tempPath);
                } else {
                    callbackError();
                }
            }
        } catch (SocketTimeoutException e) {
            callbackError();
        } catch (InterruptedIOException e) {
            UnicLog.w(TAG, e.getMessage(), e);
            if (downloadStatus == 5) { //手动暂停动作
                helper.updateData(info);
                callback(downloadStatus, downloadsize, progress, speed);
            } else if (downloadStatus == 4) { //手动取消动作
                if (helper.isExist(info)) {
                    helper.deleteData(info.getUrl());
                }
                callback(downloadStatus, downloadsize, progress, speed);
            } else if (downloadStatus == 1) {
                downloadStatus = 5;
                info.setStatus(5);
                helper.updateData(info);
                callback(downloadStatus, downloadsize, progress, speed);
            } else {
                callbackError();
            }
        } catch (IllegalStateException e) {
            UnicLog.e(TAG, e.getMessage(), e);
            if (downloadStatus == 5) { // 手动暂停动作
                callback(downloadStatus, downloadsize, progress, speed);
            } else if (downloadStatus == 4) { // 手动取消动作
                callback(downloadStatus, downloadsize, progress, speed);
            } else {
                callbackError();
            }
        } catch (ConnectException e) {
            UnicLog.e(TAG, e.getMessage(), e);
            callbackError();
        } catch (SocketException e) {
            UnicLog.e(TAG, e.getMessage(), e);
            if (downloadStatus == 1) {
                downloadStatus = 5;
                info.setStatus(5);
                helper.updateData(info);
                callback(downloadStatus, downloadsize, progress, speed);
            } else {
                callbackError();
            }
        } catch (Exception e) {
            UnicLog.e(TAG, e.getMessage(), e);
            callbackError();
        } finally {
            // Runs on every path, including the early return on pause.
            StreamUtils.close(randomAccessFile);
            StreamUtils.close(is);
            StreamUtils.close(fs);
            connection.disconnect();
        }
    }

    private void finishDownload(String tempPath) {
        File old = new File(tempPath);
        File newFile = new File(realFilePath);
        //下载完成改名
        if (old.exists() && old.renameTo(newFile)) {
            callbackFinished(info.getLength());
        } else {
            UnicLog.e(TAG, "临时文件命名失败");
            callbackError();
        }
    }

    //输入地址截取文件名
    protected String getDownloadFilePath(String filePath, URLConnection connection) {
        String fileName = null;
        URL absUrl = connection.getURL();
        UnicLog.i(TAG, "absUrl= " + absUrl);
        String contentDisposition = connection.getHeaderField("Content-Disposition");
        if (contentDisposition != null && contentDisposition.contains("filename=")) {
            String[] parts = contentDisposition.split("filename=");
            if (parts.length > 1) {
                // 最后一部分;filename="somefile.kmz"
                fileName = parts[1].replaceAll(";.*", "").replace("\"", "");
            }
        } else if (absUrl != null) {
            fileName = absUrl.getFile();
        }
        if (fileName != null) {
            int pos = fileName.lastIndexOf("/");
            if (pos != -1) {
                fileName = fileName.substring(pos + 1, fileName.length());
            }
        }
        //url 解码
        try {
            // A null name makes decode throw; that is caught and logged, and the timestamp
            // fallback below applies.
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (Exception e) {
            UnicLog.e(TAG, e.getMessage(), e.getCause());
        }
        // 解码后可能出现新的路径分隔符，只保留最后一段
        if (fileName != null) {
            int pos = fileName.lastIndexOf("/");
            if (pos != -1) {
                fileName = fileName.substring(pos + 1);
            }
        }
        // An empty or null name falls back to the current time, for example "20240101120000".
        if (TextUtils.isEmpty(fileName)) {
            // 用当前时间来作为文件名
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            fileName = dateFormat.format(new Date());
        }
        File outFile = new File(filePath, fileName);
        if (FileUtils.isFileExist(outFile.getAbsolutePath())) {
            if (overrideFile) {
                FileUtils.deleteFile(outFile.getAbsolutePath());
            } else {
                fileName = generateUniqueFileName(filePath, fileName);
            }
        }
        // Written back so that info, the database and later callbacks carry the name actually
        // used.
        info.setFileName(fileName);
        entity.setFileName(fileName);
        File outputFile = new File(filePath, fileName);
        return outputFile.getAbsolutePath();
    }

    private void callbackError() {
        if (null != tempFileName) {
            File file = new File(mDownloadDir, tempFileName);
            if (FileUtils.isFileExist(file.getAbsolutePath())) {
                FileUtils.deleteFile(file.getAbsolutePath());
            }
        }
        // The status is persisted before the callback is posted.
        info.setStatus(3);
        helper.updateData(info);
        downloadStatus = 3;
        callback(downloadStatus, downloadsize, progress, speed);
    }

    private void callbackFinished(long length) {
        // Progress is forced to 100 here, because callbackListener never reports 100% itself.
        entity.finished = true;
        downloadStatus = 2;
        info.setStatus(2);
        helper.updateData(info);
        progress = 100;
        downloadsize = length;
        callback(downloadStatus, downloadsize, progress, speed);
    }

    private void callbackListener(long total, long length) {
        // No progress is reported after completion or cancel.
        if (downloadStatus == 2 || downloadStatus == 4) {
            return;
        }
        long curTime = System.currentTimeMillis();
        long interval = curTime - mLastSendTime;
        // For a length of 0 and a positive total the quotient is Infinity, which the check below
        // also suppresses.
        float progress = 100 * (float) total / length;
        if (interval < MIN_CALLBACK_INTERVAL || (progress >= 100)) {
            return;
        }
        // A pending pause is kept, not overwritten with 1.
        if (downloadStatus != 5) {
            downloadStatus = 1;
        }
        // KB/s
        speed = (total - mLastPosition) / 1024.0F / (interval / 1000.0F);
        downloadsize = total;
        this.progress = progress;
        callback(downloadStatus, downloadsize, this.progress, speed);
        mLastPosition = total;
        mLastSendTime = curTime;
    }

    /**
     * Tries "name(1).ext", "name(2).ext" and so on until no file with that name exists; "a.zip"
     * becomes "a(1).zip".
     */
    private String generateUniqueFileName(String filePath, String fileName) {
        String fname = FileUtils.getFileNameWithoutExtension(fileName);
        String fext = FileUtils.getFileExtension(fileName);
        int count = 1;
        do {
            fileName = fname + "(" + count + ")." + fext;
            File file = new File(filePath, fileName);
            count++;
            if (FileUtils.isFileExist(file.getAbsolutePath())) {
                continue;
            } else {
                break;
            }
        } while (true);
        return fileName;
    }

    @Override
    public void cancel(boolean deleteFile) {
        // For a finished download, only the final file is removed and the status stays 2.
        if (downloadStatus == 2 && deleteFile) {
            //已经下载完成但同时要求删除安装包，则直接删除已下载安装包文件
            FileUtils.deleteFile(realFilePath);
            return;
        }
        // The read loop sees status 4 only after its current read returns.
        downloadStatus = 4;
        // No response has been received yet, so there is no temporary file to remove.
        if (tempFileName == null) {
            return;
        }
        File file = new File(mDownloadDir, tempFileName);
        if (deleteFile && file.exists()) {
            FileUtils.deleteFile(file.getAbsolutePath());
        }
    }

}
