/*
 * Streams a request body from an InputStream in 8 KB reads and reports the running byte count
 * after each write. The count starts at mOffset, so several bodies cut from one file report
 * positions in the whole file. The stream is read to its end and is not closed here.
 */
package com.iflytek.hydra.framework.http;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * A request body read from a stream, telling how many bytes are sent. The count starts at
 * offset, so the chunks of one file report the file's progress.
 */
public class ProgressRequestBody extends RequestBody {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final InputStream mInputStream;
	private final MediaType mMediaType;
	private final long mOffset;
	private final ProgressListener mListener;

	public ProgressRequestBody(InputStream inputStream, MediaType mediaType, long offset, ProgressListener listener) {
		mInputStream = inputStream;
		mMediaType = mediaType;
		mOffset = offset;
		mListener = listener;
	}

	@Override
	public MediaType contentType() {
		return mMediaType;
	}

	@Override
	public long contentLength() throws IOException {
		return mInputStream.available();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		byte[] buffer = new byte[8192];
		// For example, an offset of 16384 followed by two full reads reports 24576 and then 32768.
		long sent = mOffset;
		int read;
		// read returns -1 only at end of stream; a short read writes just the bytes it got.
		while ((read = mInputStream.read(buffer)) != -1) {
			sink.write(buffer, 0, read);
			sent += read;
			// The listener runs on the thread writing the request, once per read.
			mListener.transferred(sent);
		}
	}
}
