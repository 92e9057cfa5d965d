/*
 * Adds upload progress to RequestCallback; RequestManager.httpUploadFiles calls onProgress with
 * total and sent byte counts.
 */
package com.iflytek.hydra.framework.http;

/**
 * Result and upload progress of an asynchronous upload
 */
public interface ProgressCallback extends RequestCallback {
	void onProgress(long total, long current);
}
