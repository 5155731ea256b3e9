/*
 * Saves and loads bitmaps as PNG files under the app's private files directory, turns bitmaps into
 * PNG bytes for storage, and crops photos to a fixed-size square. Each method works alone, and
 * none keeps state.
 */
package com.pritarel.ebalance.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps as PNG files in the app's files directory and as bytes for the database.
 */
public final class BitmapFileStore {

    /** Side of the square a head photo is stored at. */
    private static final int PHOTO_SIZE = 160;

    private BitmapFileStore() {
    }

    public static Bitmap loadBitmap(Context context, String fileName) {
        // decodeFile returns null when the file is missing or can't be decoded.
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), fileName).getPath());
    }

    public static void saveBitmap(Context context, String fileName, Bitmap bitmap) throws IOException {
        // Opening the stream replaces any file of that name.
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
        try {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closed in finally, so a failed compress does not leak the stream.
            out.close();
        }
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Crops the centre square and scales it to the photo size; null stays null.
     */
    public static Bitmap normalizeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // A 300x200 bitmap gives a side of 200 at x offset 50 and y offset 0, which is then scaled
        // to 160x160.
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
        // Filtering smooths the scaled photo.
        return Bitmap.createScaledBitmap(square, PHOTO_SIZE, PHOTO_SIZE, true);
    }
}
