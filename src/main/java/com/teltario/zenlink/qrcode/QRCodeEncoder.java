package com.teltario.zenlink.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Draws a text as a square QR code bitmap with the zxing encoder.
 */
public class QRCodeEncoder {

    private final String mContents;
    private final int mDimension;

    public QRCodeEncoder(String contents, int dimension) {
        mContents = contents;
        mDimension = dimension;
    }

    /** Black modules on white, dimension pixels square; null when there is nothing to encode. */
    public Bitmap encodeAsBitmap() throws WriterException {
        if (mContents == null || mContents.isEmpty()) {
            return null;
        }
        BitMatrix matrix = new QRCodeWriter().encode(mContents, BarcodeFormat.QR_CODE, mDimension, mDimension);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
