/*
 * Reduces a bitmap to a hex SHA-256 digest of its width, height and pixel values.
 */
package com.privonor.android.payments.ui.utils;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class TrustedWebActivityUtils {

    private TrustedWebActivityUtils() { }

    /**
     * SHA-256 of the bitmap's size and pixels, in hex: equal images give equal hashes wherever
     * they were loaded from.
     */
    static String hashBitmap(Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The buffer holds eight bytes for width and height plus four per pixel: a 2x3 bitmap
        // needs 8 + 6 * 4 = 32 bytes.
        final ByteBuffer buffer = ByteBuffer.allocate(8 + pixels.length * 4);
        buffer.putInt(width).putInt(height);
        // The int view begins at position 8, after the two putInt calls, so the pixels follow the
        // size in big-endian order.
        buffer.asIntBuffer().put(pixels);
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(buffer.array())) {
                // %02x prints each byte, negative ones too, as two hex digits, so the 32-byte
                // digest gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
