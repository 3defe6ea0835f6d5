/*
 * Encodes the household origin plus /tv as a square QR code and paints it into an RGB_565 bitmap,
 * with set modules black and the rest white.
 */
package dev.mivaria.tv;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/** Renders the TV pairing link as a QR code bitmap. */
final class PairingQr {
  /**
   * size is both the width and the height in pixels, and bitmap uses the same size, so each matrix
   * cell maps to exactly one pixel.
   */
  static BitMatrix encode(String origin, int size) throws WriterException {
    return new QRCodeWriter().encode(
      origin + "/tv",
      BarcodeFormat.QR_CODE,
      size,
      size
    );
  }

  static Bitmap bitmap(String origin, int size) throws WriterException {
    BitMatrix matrix = encode(origin, size);
    Bitmap image = Bitmap.createBitmap(
      size,
      size,
      Bitmap.Config.RGB_565
    );
    // Fill one row at a time and copy it into the bitmap in a single call.
    int[] pixels = new int[size];
    for (int y = 0; y < size; y += 1) {
      for (int x = 0; x < size; x += 1) {
        pixels[x] = matrix.get(x, y) ?
          Color.BLACK :
          Color.WHITE;
      }
      image.setPixels(pixels, 0, size, 0, y, size, 1);
    }
    return image;
  }
}
