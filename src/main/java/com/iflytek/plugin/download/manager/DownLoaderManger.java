/*
 * Single registry of download tasks keyed by url, kept in insertion order, that runs them on a
 * fixed thread pool sized by Config. Adding a task puts it in the map and submits it. Pause sets
 * status 5 and pulls the task from the pool queue. Cancel also removes the task from the map and
 * deletes its database row. The map is not synchronized, so all calls must come from one thread.
 */
package com.iflytek.plugin.download.manager;

import com.iflytek.plugin.download.config.Config;
import com.iflytek.plugin.download.downloader.BaseFileDownloader;
import com.iflytek.plugin.download.downloader.FileDownloader;
import com.iflytek.plugin.download.storage.DbHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 下载任务管理: the tasks by url, run on a pool of {@link Config#getMaxChannel()} threads. Call it
 * on the main thread.
 */
public class DownLoaderManger {

    private static final DownLoaderManger INSTANCE = new DownLoaderManger();

    private final Map<String, BaseFileDownloader> mTasks = new LinkedHashMap<>();
    private ThreadPoolExecutor mPool;

    public static DownLoaderManger getInstance() {
        return INSTANCE;
    }

    public boolean isExist(String url) {
        return mTasks.containsKey(url);
    }

    public void addTask(FileDownloader task, boolean overrideFile) {
        task.setOverrideFile(overrideFile);
        // An existing task for the same url is replaced in the map.
        mTasks.put(task.getInfo().getUrl(), task);
        execute(task);
    }

    /**
     * Runs a paused, failed or finished task again, from the bytes it has
     */
    public void resumeDownloadTask(String url) {
        BaseFileDownloader task = mTasks.get(url);
        // A task that is already running is left alone, so repeated taps do not queue it twice.
        if (task != null && !task.isDownloading()) {
            execute(task);
        }
    }

    public void pauseDownloadTask(String url) {
        BaseFileDownloader task = mTasks.get(url);
        if (task != null) {
            task.setDownloadStatus(5);
            // remove only drops the task if it is still queued; a task already running is not
            // interrupted here.
            mPool.remove(task);
        }
    }

    /**
     * Cancels and drops the task, keeping its file
     */
    public void cancelDownloadTask(String url) {
        cancelDownloadTask(url, false);
    }

    public void cancelDownloadTask(String url, boolean deleteFile) {
        BaseFileDownloader task = mTasks.remove(url);
        if (task != null) {
            task.cancel(deleteFile);
            mPool.remove(task);
            DbHelper.getInstance().deleteData(url);
        }
    }

    public void cancelAllTask(boolean deleteFile) {
        // Iterates over a copy because cancelDownloadTask removes entries from the map.
        for (String url : new ArrayList<>(mTasks.keySet())) {
            cancelDownloadTask(url, deleteFile);
        }
    }

    /**
     * Forgets every task and stops the pool; the manager stays usable
     */
    public void destory() {
        mTasks.clear();
        if (mPool != null) {
            mPool.shutdownNow();
            mPool = null;
        }
    }

    private void execute(BaseFileDownloader task) {
        int channels = Config.getMaxChannel();
        // The pool is rebuilt when the channel setting has changed, e.g. from 3 to 5; the old pool
        // is shut down gracefully, so the tasks it already holds still finish.
        if (mPool == null || mPool.getMaximumPoolSize() != channels) {
            if (mPool != null) {
                mPool.shutdown();
            }
            mPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(channels);
        }
        mPool.execute(task);
    }
}
