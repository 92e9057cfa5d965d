/*
 * Encodes a string as a QR code with zxing and turns the resulting module matrix into an Android
 * bitmap, one pixel for each matrix cell. zxing's checked exception is rethrown as the project's
 * own WriterException, which keeps only the message.
 */
package com.iflytek.plugin.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.iflytek.croods.qrcode.generate.WriterException;

import java.util.Collections;

/**
 * 二维码图片生成（zxing 编码）
 */
public class QRUtils {

    /**
     * 生成边长为 size 像素的黑白二维码图片，内容按 UTF-8 编码
     */
    public static Bitmap encodeToQRWidth(String content, int size) throws WriterException {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (com.google.zxing.WriterException e) {
            throw new WriterException(e.getMessage());
        }
        // 尺寸小于二维码本身时，图片取二维码的尺寸
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The pixel array is row-major: with width 200, cell (x=3, y=2) lands at index 2 ×
                // 200 + 3 = 403.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // Both colours are fully opaque, so the bitmap has no transparent pixels.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
