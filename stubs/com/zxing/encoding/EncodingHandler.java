/*
 * Stands in for the QR helper com.zxing.encoding.EncodingHandler that the app ships beside zxing
 * (not part of zxing core). Real work: zxing core's QRCodeWriter makes the code, drawn black on
 * white into an android.graphics.Bitmap. Only the member ShowQrCodeActivity calls.
 */
package com.zxing.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Encodes text with zxing's QRCodeWriter and paints each module black or white into an ARGB_8888
 * Bitmap of the matrix's size.
 */
public class EncodingHandler {

	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;

	/**
	 * A QR code of str, widthAndHeight pixels square.
	 */
	public static Bitmap createQRCode(String str, int widthAndHeight) throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
