/*
 * Sends the plugins' HTTP requests through one lazily built OkHttp client shared by the singleton.
 * GET query strings, url-encoded forms and multipart forms are built from maps whose values are
 * turned into strings with String.valueOf. The asynchronous methods enqueue calls and report
 * through RequestCallback, and httpUploadFiles also reports upload progress. destroy cancels every
 * queued and running call but keeps the client, so later requests still work.
 */
package com.iflytek.hydra.framework.http;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * HTTP requests of the framework's plugins, over one OkHttp client
 */
public class RequestManager {

	public static final MediaType MEDIA_TYPE_MULTIPART = MediaType.parse("multipart/form-data");
	private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

	private static final RequestManager INSTANCE = new RequestManager();

	/**
	 * Created once, under the instance lock, and shared by every call.
	 */
	private OkHttpClient mClient;

	public static RequestManager getInstance() {
		return INSTANCE;
	}

	public synchronized void init(Context context) {
		// Only the first call builds the client, with a 30 s connect timeout and 60 s read and
		// write timeouts.
		if (mClient == null) {
			mClient = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS)
					.build();
		}
	}

	/**
	 * Cancels every request under way
	 */
	public synchronized void destroy() {
		if (mClient != null) {
			// Cancelled asynchronous calls end in onFailure, so their callbacks still get onFail.
			mClient.dispatcher().cancelAll();
		}
	}

	private synchronized OkHttpClient client() {
		// Building the client here means requests work even if init was never called.
		init(null);
		return mClient;
	}

	/**
	 * Posts the files as a multipart form under fileKey, with params as form fields; progress and
	 * result go to callback
	 */
	public Call httpUploadFiles(String url, Map<String, Object> params, String fileKey, List<File> files,
								final ProgressCallback callback) {
		MultipartBody.Builder builder = multipart(params);
		for (File file : files) {
			// Every file goes under the same field name fileKey, with its own file name and an
			// octet-stream type.
			builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MEDIA_TYPE_STREAM, file));
		}
		final RequestBody body = builder.build();
		// Wraps the multipart body without changing its type or length, so the boundary header and
		// Content-Length stay correct.
		RequestBody progressBody = new RequestBody() {
			@Override
			public MediaType contentType() {
				return body.contentType();
			}

			@Override
			public long contentLength() throws IOException {
				return body.contentLength();
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				final long total = contentLength();
				// Bytes pass through this sink on their way to the network, so current grows as
				// the request is written.
				BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
					long current;

					@Override
					public void write(okio.Buffer source, long byteCount) throws IOException {
						super.write(source, byteCount);
						current += byteCount;
						// Runs on OkHttp's writing thread; the last call reports current equal to
						// total when the length is known.
						callback.onProgress(total, current);
					}
				});
				body.writeTo(counting);
				// The wrapping buffer may still hold bytes; flushing sends them on and fires the
				// last progress report.
				counting.flush();
			}
		};
		Call call = client().newCall(new Request.Builder().url(url).post(progressBody).build());
		// OkHttp runs the callback on its own background threads, not the UI thread.
		call.enqueue(toCallback(callback));
		return call;
	}

	/**
	 * Builds, without starting it, a multipart post of body under fileKey with params as form fields
	 */
	public Call syncHttpUpLoad(String url, Map<String, Object> params, String fileKey, String fileName,
							   RequestBody body) {
		RequestBody form = multipart(params).addFormDataPart(fileKey, fileName, body).build();
		// The call is returned unstarted; the caller runs it with execute or enqueue.
		return client().newCall(new Request.Builder().url(url).post(form).build());
	}

	public Response syncHttpPost(String url, Map<String, Object> params) throws IOException {
		// form iterates params without a null check, so params must not be null here.
		return client().newCall(new Request.Builder().url(url).post(form(params)).build()).execute();
	}

	/**
	 * @param params query parameters, may be null
	 */
	public Response syncHttpGet(String url, Map<String, Object> params) throws IOException {
		// HttpUrl.get throws IllegalArgumentException for a URL that is not valid http or https.
		HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				// Entries are appended after any query the URL already has; a null value becomes
				// the text "null".
				builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return client().newCall(new Request.Builder().url(builder.build()).get().build()).execute();
	}

	public void httpPost(String url, Map<String, Object> params, RequestCallback callback) {
		client().newCall(new Request.Builder().url(url).post(form(params)).build()).enqueue(toCallback(callback));
	}

	private static FormBody form(Map<String, Object> params) {
		FormBody.Builder builder = new FormBody.Builder();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			builder.add(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return builder.build();
	}

	private static MultipartBody.Builder multipart(Map<String, Object> params) {
		MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
		// A null map just yields a form with no extra fields.
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return builder;
	}

	/**
	 * A successful response's body goes to onSuccess; a failure or another status to onFail
	 */
	private static Callback toCallback(final RequestCallback callback) {
		return new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Only the exception's message is passed on, and it may be null.
				callback.onFail(e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// string reads the whole body and closes it, so the response needs no separate
				// closing.
				String body = response.body().string();
				// isSuccessful covers codes 200 to 299; for example, a 404 gives onFail("404 " +
				// body).
				if (response.isSuccessful()) {
					callback.onSuccess(body);
				} else {
					callback.onFail(response.code() + " " + body);
				}
			}
		};
	}
}
