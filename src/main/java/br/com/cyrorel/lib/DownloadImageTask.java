package br.com.cyrorel.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import br.com.cyrorel.lib.util.CachedLoader;

import java.io.IOException;

/**
 * Loads the image at a URL through CachedLoader and shows it; a failed load leaves the view as it
 * was.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private final ImageView imageView;

    public DownloadImageTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... url) {
        try {
            // Only the first URL is used. decodeFile returns null for a file it cannot decode.
            return BitmapFactory.decodeFile(CachedLoader.getInstance().getFile(url[0]).getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Null means the load or the decode failed, and the view keeps the image it had.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
