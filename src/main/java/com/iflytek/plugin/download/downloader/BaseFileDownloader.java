/*
 * Holds the shared state of one download task that runs as a Runnable, and sends snapshots of that
 * state to a callback on the main thread. The constructor takes the URL and directory from the
 * FileInfo, marks the info as downloading, builds the response entity and posts an initial status.
 * Subclasses update the status, size, progress and speed fields and then call callback. That
 * method copies the fields into the entity, clones the entity through JSON and posts the clone
 * through a Handler on the main Looper.
 */
package com.iflytek.plugin.download.downloader;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.plugin.download.entity.DownloadResponse;
import com.iflytek.plugin.download.entity.FileInfo;
import com.iflytek.plugin.download.listener.DownloadTaskCallback;
import com.iflytek.plugin.download.storage.DbHelper;

abstract public class BaseFileDownloader implements Runnable {
    private static final String TAG = BaseFileDownloader.class.getSimpleName();
    /**
     * When the target file already exists, FileDownloader deletes it if this is true, and
     * otherwise picks a numbered unique name.
     */
    protected boolean overrideFile = false;

    public void setOverrideFile(boolean overrideFile) {
        this.overrideFile = overrideFile;
    }

    protected DownloadTaskCallback downloadTaskcallback;// 下载回调接口
    protected Handler mHandler;
    protected DownloadResponse entity;
    protected DbHelper helper;
    /**
     * These are the values most recently reported; every callback call sends them, together with
     * downloadStatus, to the entity.
     */
    protected float downloadsize, progress, speed;
    protected int downloadStatus;
    protected FileInfo info;// 下载文件的基本信息
    protected String mDownloadUrl; // 下载地址
    protected String mDownloadDir; // 下载文件夹

    public int getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * Posts the new status at once, along with whatever size, progress and speed were last stored.
     */
    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
        // 进行回调
        callback(downloadStatus, downloadsize, progress, speed);
    }

    public FileInfo getInfo() {
        return info;
    }

    abstract public void cancel(boolean deleteFile);

    // 状态 1 表示正在下载
    public boolean isDownloading() {
        return downloadStatus == 1;
    }

    // 构造函数
    public BaseFileDownloader(FileInfo info, DownloadTaskCallback callback) {
        this.info = info;
        helper = DbHelper.getInstance();
        mDownloadUrl = this.info.getUrl();
        mDownloadDir = this.info.getDownloadDir();
        this.info.setDownLoading(true);
        // Must come after mDownloadUrl and mDownloadDir are assigned, because buildEntity reads
        // them.
        entity = buildEntity();
        this.downloadTaskcallback = callback;
        // The handler must exist before the initial callback below posts through it.
        mHandler = new Handler(Looper.getMainLooper());
        // 初始化
        callback(downloadStatus, downloadsize, progress, speed);
    }

    // 主线程执行回调
    protected void callback(final int downloadStatus, final float downloadsize, final float progress,
                            final float speed) {
        // The entity is mutated on the calling thread, which is why a JSON copy is posted instead
        // of the entity itself.
        entity.setHasDownSize(downloadsize);
        entity.setProcess(progress);
        entity.setSpeed(speed);
        entity.setStatus(downloadStatus);
        // 投递此刻状态的副本，下载线程之后的修改不影响尚未执行的回调
        final DownloadResponse response = JsonUtil.fromJson(JsonUtil.toJson(entity), DownloadResponse.class);
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The null check happens when the message runs on the main thread, not when it is
                // posted.
                if (downloadTaskcallback != null)
                    downloadTaskcallback.callback(response);
            }
        });
    }

    // 获取实体类
    private DownloadResponse buildEntity() {
        DownloadResponse entity = new DownloadResponse();
        entity.setUrl(mDownloadUrl);
        entity.setPath(mDownloadDir);
        entity.setFileName(info.getFileName());
        return entity;
    }

}
