/*
 * One shared, package-private cached pool: it starts threads on demand and reuses idle ones.
 */
package com.iflytek.drippaysdk.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求共用的线程池
 */
class ThreadPoolManager {

    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
}
