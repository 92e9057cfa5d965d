/*
 * Keeps the upload tasks keyed by file MD5 in insertion order and runs them on a fixed thread pool
 * sized from UploadConfig's channel count. The pool is created lazily on the first execute. Pause
 * and cancel stop a task and also take it out of the pool's queue. destory stops all tasks and
 * drops the pool, but the singleton stays ready for new tasks.
 */
package com.iflytek.plugin.upload.dispatcher;

import com.iflytek.plugin.upload.config.UploadConfig;
import com.iflytek.plugin.upload.task.UploadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 上传任务管理: the tasks by file MD5, run on a pool of {@link UploadConfig#getMaxChannel()}
 * threads. Call it on the main thread.
 */
public class UploadManager {

    private static final UploadManager INSTANCE = new UploadManager();

    /**
     * A LinkedHashMap, so getTasks iterates the tasks oldest first.
     */
    private final Map<String, UploadTask> mTasks = new LinkedHashMap<>();
    private ThreadPoolExecutor mPool;

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * The live map of tasks by MD5
     */
    public Map<String, UploadTask> getTasks() {
        return mTasks;
    }

    public void addUploadTask(String md5, UploadTask task) {
        mTasks.put(md5, task);
        execute(task);
    }

    /**
     * Runs a paused, failed or finished task again; a breakpoint task goes on from the chunks the
     * server holds
     */
    public void resumeUploadTask(String md5) {
        UploadTask task = mTasks.get(md5);
        // Skipping a task that is still uploading keeps one task from being queued twice.
        if (task != null && !task.isUploading()) {
            task.setNeedCallback(true);
            execute(task);
        }
    }

    public void pauseUploadTask(String md5) {
        UploadTask task = mTasks.get(md5);
        if (task != null) {
            task.pause();
            // remove only takes out a task still waiting in the queue. A task that is already
            // running stops through pause().
            mPool.remove(task);
        }
    }

    /**
     * Cancels and drops the task, deleting what the server holds of it; the task reports no more
     */
    public void cancelUploadTask(String md5) {
        cancelUploadTask(md5, true);
    }

    public void cancelUploadTask(String md5, boolean isDelete) {
        UploadTask task = mTasks.remove(md5);
        if (task != null) {
            task.setNeedCallback(false);
            task.cancel(isDelete);
            if (mPool != null) {
                mPool.remove(task);
            }
        }
    }

    public void resumeUploadTasks(Map<String, UploadTask> tasks) {
        // The keys are copied first because cancelling removes entries from mTasks, and the passed
        // map may be that same live map. Iterating it directly while entries are removed would
        // throw ConcurrentModificationException.
        for (String md5 : new ArrayList<>(tasks.keySet())) {
            resumeUploadTask(md5);
        }
    }

    public void pauseUploadTasks(Map<String, UploadTask> tasks) {
        for (String md5 : new ArrayList<>(tasks.keySet())) {
            pauseUploadTask(md5);
        }
    }

    public void cancelUploadTasks(Map<String, UploadTask> tasks, boolean isDelete) {
        for (String md5 : new ArrayList<>(tasks.keySet())) {
            cancelUploadTask(md5, isDelete);
        }
    }

    /**
     * Stops every task without a callback and forgets them; the manager stays usable
     */
    public void destory() {
        for (UploadTask task : mTasks.values()) {
            task.setNeedCallback(false);
            // Status 5 is the paused code listed in UploadEntity.
            task.setUploadStatus(5);
        }
        mTasks.clear();
        if (mPool != null) {
            // shutdownNow interrupts running tasks and discards queued ones. Clearing the field
            // lets the next execute build a fresh pool.
            mPool.shutdownNow();
            mPool = null;
        }
    }

    private void execute(UploadTask task) {
        int channels = UploadConfig.getMaxChannel();
        // For example, if maxChannel changes from 3 to 5, the next execute shuts down the old
        // pool, which still finishes what it already holds, and sends new work to a five-thread
        // pool.
        if (mPool == null || mPool.getMaximumPoolSize() != channels) {
            if (mPool != null) {
                mPool.shutdown();
            }
            // newFixedThreadPool returns a ThreadPoolExecutor whose maximum size equals channels,
            // which is the value the size check above compares.
            mPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(channels);
        }
        mPool.execute(task);
    }
}
