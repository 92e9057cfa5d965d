/*
 * Runs a DisposeInfo job on whatever thread calls run. Each path is either checked as an existing
 * file, when origin is set, or decoded at a reduced sample size, re-encoded as JPEG at falling
 * quality, and written to dir. The resulting absolute paths go through UriUtil.toCrossURL into one
 * JSON array. The listener is called exactly once per run: with the success code and the array, or
 * with 70041 and either the first path that failed or a JSON error message.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.mobilex.utils.UriUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Prepares ImagePlugin's images off the UI thread: each is scaled down towards the target size and
 * saved as a JPEG of at most maxSize KB in the folder; originals (and videos) are handed on as
 * they are. The listener gets 10000 with {"paths":[cross URLs]}, or 70041 with the path that
 * failed.
 */
public class ImageDisposer implements Runnable {

	public interface CallbackListener {
		void callback(int code, String msg);
	}

	/**
	 * Set up with the constructor, then with the setters before the job runs; run reads the values
	 * without copying them.
	 */
	public static class DisposeInfo {
		private final String dir;
		private final boolean origin;
		private final ArrayList<String> paths;
		private final CallbackListener listener;
		/**
		 * A limit in KB; the JPEG loop stops once the output is at or below maxSize * 1024 bytes.
		 */
		private int maxSize;
		private int targetWidth;
		private int targetHeight;

		public DisposeInfo(String dir, boolean origin, ArrayList<String> paths, CallbackListener listener) {
			this.dir = dir;
			this.origin = origin;
			this.paths = paths;
			this.listener = listener;
		}

		public DisposeInfo(String dir, boolean origin, String path, CallbackListener listener) {
			this(dir, origin, new ArrayList<>(Collections.singletonList(path)), listener);
		}

		public void setMaxSize(int maxSize) {
			this.maxSize = maxSize;
		}

		public void setTargetWidth(int targetWidth) {
			this.targetWidth = targetWidth;
		}

		public void setTargetHeight(int targetHeight) {
			this.targetHeight = targetHeight;
		}
	}

	private final DisposeInfo mInfo;

	public ImageDisposer(Context context, DisposeInfo info) {
		mInfo = info;
	}

	@Override
	public void run() {
		JSONArray paths = new JSONArray();
		for (String path : mInfo.paths) {
			// With origin set, only an existing regular file passes, unchanged; otherwise dispose
			// returns the new file's path, or null.
			String result = mInfo.origin ? (new File(path).isFile() ? path : null) : dispose(path);
			if (result == null) {
				// The first failure ends the job, and results for earlier paths are discarded.
				mInfo.listener.callback(70041, path);
				return;
			}
			// The array keeps the order of mInfo.paths.
			paths.put(UriUtil.toCrossURL(result));
		}
		try {
			mInfo.listener.callback(JsResult.CODE_SUCCESS, new JSONObject().put("paths", paths).toString());
		} catch (JSONException e) {
			mInfo.listener.callback(70041, e.getMessage());
		}
	}

	private String dispose(String path) {
		// A file that cannot be decoded as an image fails the path.
		Bitmap bitmap = decode(path, mInfo.targetWidth, mInfo.targetHeight);
		if (bitmap == null) {
			return null;
		}
		// The quality drops in steps until the file fits maxSize KB
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int quality = 100;
		// Quality goes 100, 90, ... 10; the last try is quality 10, after which quality reaches 0
		// and the loop stops even if the file is still too large.
		do {
			bytes.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
			quality -= 10;
		} while (bytes.size() > mInfo.maxSize * 1024 && quality > 0);

		// Only the last extension is replaced, so "photo.v2.png" becomes "photo.v2.jpg", and a
		// name without a dot just gets ".jpg" added.
		File out = new File(mInfo.dir, new File(path).getName().replaceAll("\\.[^.]*$", "") + ".jpg");
		// Creates dir when needed; if it cannot, the write below fails and the path is reported.
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bytes.writeTo(stream);
			return out.getAbsolutePath();
		} catch (IOException e) {
			// A write error fails this path, and run reports it with 70041.
			return null;
		}
	}

	/**
	 * The image, subsampled by the largest power of two that keeps it at least width x height;
	 * null when the file is no image
	 */
	static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// BitmapFactory leaves the size unset or -1 when the file is not a decodable image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = 1;
		// For example, 4000x3000 with a target of 1000x750 goes to 2 (2000x1500) and then 4
		// (1000x750), and stops before 8 because 500 < 1000.
		while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		// The second pass decodes the pixels at the chosen sample size.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
