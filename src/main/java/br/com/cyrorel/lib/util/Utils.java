package br.com.cyrorel.lib.util;

import android.os.Environment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Utils {

    /**
     * A new, uniquely named .jpg file in dir, or in the public pictures folder when dir is null.
     * Nothing is written, so dir need not exist yet.
     */
    public static File createImageFile(File dir) throws IOException {
        if (dir == null) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        // Locale.US keeps the digits ASCII. The stamp repeats within a second, so the 8 UUID
        // characters keep names apart.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, "JPEG_" + stamp + "_" + UUID.randomUUID().toString().substring(0, 8) + ".jpg");
    }

    public static void copy(File src, File dst) throws IOException {
        // This overwrites dst and creates its parent folders when they are missing.
        FileUtils.copyFile(src, dst);
    }
}
