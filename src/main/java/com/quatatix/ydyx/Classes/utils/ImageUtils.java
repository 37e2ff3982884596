package com.quatatix.ydyx.Classes.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Image helpers for the React Native modules.
 */
public class ImageUtils {

    /**
     * Scales the image at imagePath down to desWidth, keeping its aspect (a narrower image keeps its size), writes it
     * as a JPEG into the app's cache folder and returns that file's path; null when it can't be read or written.
     */
    public static String setImage(Context context, String imagePath, int desWidth) {
        if (imagePath == null || !new File(imagePath).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0 || desWidth <= 0) {
            return null;
        }
        // Decode at the largest power-of-two reduction that stays at least desWidth wide, then scale exactly.
        int sample = 1;
        while (width / (sample * 2) >= desWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() > desWidth) {
            int desHeight = Math.max(1, Math.round((float) height * desWidth / width));
            bitmap = Bitmap.createScaledBitmap(bitmap, desWidth, desHeight, true);
        }
        try {
            File file = File.createTempFile("compress_", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
                    return null;
                }
            }
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}
