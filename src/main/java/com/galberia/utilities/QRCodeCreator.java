package com.galberia.utilities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.galberia.application.GalberiaApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the code described by a zxing ENCODE intent: the text in ENCODE_DATA, in the format named
 * by ENCODE_FORMAT (QR_CODE when missing or unknown, or any bar code format zxing writes, such as
 * CODE_128). A QR code is a square of seven eighths of the screen's shorter side; a bar code is as
 * wide and a quarter as high. Black on white.
 */
public class QRCodeCreator {

	private final Activity activity;
	private final Intent intent;

	public QRCodeCreator(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	/**
	 * The drawn code, or null when there is nothing to encode or the text does not fit the
	 * format.
	 */
	public Bitmap getQrCode() {
		String contents = intent != null ? intent.getStringExtra("ENCODE_DATA") : null;
		if (contents == null || contents.length() == 0) {
			return null;
		}
		BarcodeFormat format = BarcodeFormat.QR_CODE;
		String formatName = intent.getStringExtra("ENCODE_FORMAT");
		if (formatName != null) {
			try {
				format = BarcodeFormat.valueOf(formatName);
			} catch (IllegalArgumentException e) {
				format = BarcodeFormat.QR_CODE;
			}
		}

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int width = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 8;
		int height = format == BarcodeFormat.QR_CODE ? width : width / 4;

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix;
		try {
			matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
		} catch (Exception e) {
			// WriterException, or IllegalArgumentException for text the format cannot hold.
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
			return null;
		}

		int matrixWidth = matrix.getWidth();
		int matrixHeight = matrix.getHeight();
		int[] pixels = new int[matrixWidth * matrixHeight];
		for (int y = 0; y < matrixHeight; y++) {
			int offset = y * matrixWidth;
			for (int x = 0; x < matrixWidth; x++) {
				pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
		return bitmap;
	}
}
