/*
 * Static helpers for the liveness flow: turning a whitespace-separated list of motion names into
 * LivenessDetector.Motion values, converting one 640x480 NV21 preview frame into a Bitmap, and
 * saving a Bitmap as JPEG.
 */
package com.iflytek.croods.liveness.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.iflytek.livenessdetection.LivenessDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 活体动作序列与预览帧图像的处理
 */
public class DataController {

	// 预览帧的尺寸
	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;

	/**
	 * 动作序列，如 "BLINK MOUTH YAW NOD"，按顺序转为动作数组；不认识的动作名被跳过
	 */
	public static LivenessDetector.Motion[] setDetectActionOrder(String sequence) {
		List<LivenessDetector.Motion> motions = new ArrayList<>();
		// Names must match the enum constants exactly, case included; blank input splits to one
		// empty name, which valueOf rejects, so the result is an empty array.
		for (String name : sequence.trim().split("\\s+")) {
			try {
				motions.add(LivenessDetector.Motion.valueOf(name));
			} catch (IllegalArgumentException e) {
				// 跳过
			}
		}
		return motions.toArray(new LivenessDetector.Motion[0]);
	}

	/**
	 * 640x480 的 NV21 帧转为 Bitmap
	 */
	public static Bitmap convertNv21ToBmp(byte[] nv21) {
		int[] colors = new int[WIDTH * HEIGHT];
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				int luma = nv21[y * WIDTH + x] & 0xff;
				// 每 2x2 像素共用一对 V、U
				int uv = WIDTH * HEIGHT + (y / 2) * WIDTH + (x & ~1);
				int v = (nv21[uv] & 0xff) - 128;
				int u = (nv21[uv + 1] & 0xff) - 128;
				// Full-range YUV to RGB with the chroma centred on 128; each channel is clamped to
				// 0..255.
				colors[y * WIDTH + x] = Color.rgb(clamp(luma + 1.402f * v),
						clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
			}
		}
		return Bitmap.createBitmap(colors, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(float value) {
		// The cast truncates toward zero before clamping, e.g. 300.7 gives 255 and -12.3 gives 0.
		return Math.max(0, Math.min(255, (int) value));
	}

	/**
	 * 以 JPEG 存入 dir/name，目录不存在时创建
	 */
	public static void saveImageFile(String dir, Bitmap bitmap, String name) throws IOException {
		// The result of mkdirs is not checked; if the directory still doesn't exist, opening the
		// stream throws the IOException.
		new File(dir).mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			// JPEG at quality 90.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}
}
