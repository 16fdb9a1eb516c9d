package br.com.cyrorel.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageToolsEx {

    /**
     * Decodes the image scaled down, keeping its proportions, to fit within maxWidth x maxHeight;
     * a smaller image keeps its size. Null when the file is not an image.
     */
    public static Bitmap getResizedBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds pass reads only the size. A file that is not an image leaves
        // outWidth/outHeight non-positive.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Example: 4000x3000 into 1024x768 gives sample 2 and a decode of 2000x1500, since 1000 <
        // 1024 stops the loop. The scale of 0.512 then gives 1024x768.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        // New options so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            // max(1, …) stops a very thin image from rounding a side to 0, which
            // createScaledBitmap rejects.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    /**
     * Rewrites the JPEG at path in place, within maxWidth x maxHeight.
     */
    public static void prepareImage(String path, int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap = getResizedBitmap(path, maxWidth, maxHeight);
        if (bitmap == null) {
            throw new IOException("Not an image: " + path);
        }
        // This truncates the file; the image is already decoded in memory. The output is always
        // JPEG at quality 90.
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
