/*
 * Shows an image fetched by URL, with a spinner on top until loading ends. setImage starts an
 * AsyncTask that gets each URL as a local File from CachedLoader, optionally swaps the main file
 * through FileMods, and decodes the bitmaps. It then posts the result to the UI thread of the
 * hosting Activity, which hides the spinner and notifies the OnImageLoaded listener. The
 * background and main images, spinner visibility, recorded image size and listener are the state
 * shared between the public setters and the loader.
 */
package br.com.cyrorel.lib.util.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import br.com.cyrorel.lib.R;
import br.com.cyrorel.lib.util.CachedLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LoadingImageView extends RelativeLayout {

    private ImageView imgView, bgView;
    private ProgressBar pBar;
    /**
     * Size in pixels of the last decoded main bitmap; stays 0 until one loads and keeps the
     * previous value when a later load decodes nothing.
     */
    private int originalImageWidth, originalImageHeight;
    private FileMods fileMods;
    private OnImageLoaded imageLoadedListener;

    public FileMods getFileMods() {
        return fileMods;
    }

    public void setFileMods(FileMods fileMods) {
        this.fileMods = fileMods;
    }

    public LoadingImageView(Context context) {
        super(context);
        // In the layout editor init is skipped, so imgView, bgView and pBar stay null there.
        if (isInEditMode()) {
            return;
        }
        init(context, new ImageView(context));
    }

    public LoadingImageView(Context context, ImageView imageView) {
        super(context);
        if (isInEditMode()) {
            return;
        }
        init(context, imageView);
    }

    public LoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        init(context, new ImageView(context));
    }

    private void init(Context context, ImageView imageView) {
        imgView = imageView;
        bgView = new ImageView(context);
        pBar = new ProgressBar(context);
        // Children draw in the order they are added, so the background sits behind the image and
        // the spinner is drawn on top.
        addView(bgView);
        addView(imgView);
        addView(pBar);
        setGravity(Gravity.CENTER);
        imgView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        // Wrap-content size combined with alignment to all four parent edges stretches the
        // background to the parent's bounds.
        LayoutParams bgLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        bgLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bgLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bgLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bgLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bgView.setLayoutParams(bgLayout);
        RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        rel.addRule(RelativeLayout.CENTER_IN_PARENT);
        pBar.setLayoutParams(rel);
    }

    public void setImageLayout(int width, int height) {
        // Replaces the layout params outright, so the image gets exactly this size with no
        // RelativeLayout rules.
        imgView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imgView.setScaleType(scaleType);
    }

    public void setAdjustViewBounds() {
        imgView.setAdjustViewBounds(true);
    }

    public void setBgAdjustViewBounds() {
        bgView.setAdjustViewBounds(true);
    }

    public void setImage(String url) {
        new ImageLoader().execute(url);
    }

    public void setImage(String imgpredio, String bannerfundo) {
        // The second URL is loaded as the background; with the single-URL overload no background
        // is decoded and bgView is hidden.
        new ImageLoader().execute(imgpredio, bannerfundo);
    }

    public void setOnImageLoaded(OnImageLoaded onImageLoaded) {
        imageLoadedListener = onImageLoaded;
    }

    public int getImageHeight() {
        return originalImageHeight;
    }

    public int getImageWidth() {
        return originalImageWidth;
    }

    private void fireImageLoaded() {
        if (imageLoadedListener != null) {
            imageLoadedListener.onImageLoaded();
        }
    }

    public ImageView getImageView() {
        return imgView;
    }

    private class ImageLoader extends AsyncTask<String, Boolean, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                Bitmap theImage = null;
                // A null main URL skips the main image, leaving theImage null, which clears
                // imgView when posted.
                if (params[0] != null) {
                    File file = CachedLoader.getInstance().getFile(params[0]);
                    if (fileMods != null) {
                        File aux = fileMods.afterDownloadModification(file);
                        // A null return from afterDownloadModification keeps the downloaded file.
                        if (aux != null) {
                            file = aux;
                        }
                    }

                    FileInputStream imageStream = new FileInputStream(file);
                    // decodeStream returns null for data it cannot decode, which is then handled
                    // like a missing image.
                    theImage = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                }

                Bitmap theBackground = null;
                if (params.length > 1) {
                    File file = CachedLoader.getInstance().getFile(params[1]);
                    FileInputStream imageStream = new FileInputStream(file);
                    theBackground = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                }
                // getContext() must be an Activity here, since the UI update is posted through
                // runOnUiThread; view changes cannot be made from this background thread.
                final Bitmap image = theImage, bg = theBackground;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    public void run() {
                        imgView.setImageBitmap(image);
                        if (image != null) {
                            originalImageWidth = image.getWidth();
                            originalImageHeight = image.getHeight();
                        }
                        if (bg != null) {
                            bgView.setImageDrawable(new BitmapDrawable(getResources(), bg));
                            bgView.setVisibility(VISIBLE);
                        } else {
                            bgView.setVisibility(GONE);
                        }

                        pBar.setVisibility(GONE);
                        imgView.requestLayout();
                        requestLayout();
                        fireImageLoaded();
                    }
                });

                // postProcesing() is called twice, once for the check and once for the value
                // posted; it is queued after the display runnable, so it runs once the new bitmap
                // is set.
                if (fileMods != null && fileMods.postProcesing() != null) {
                    ((Activity) getContext()).runOnUiThread(fileMods.postProcesing());
                }
            } catch (IOException e) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        // On any IOException, including one from the background file, the unable
                        // drawable replaces the image; the spinner is hidden and the listener
                        // still fires, so callers learn that loading ended either way.
                        imgView.setImageDrawable(getContext().getResources().getDrawable(R
                                .drawable.unable));
                        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        pBar.setVisibility(GONE);
                        fireImageLoaded();
                    }
                });
            }
            return null;
        }
    }


    public interface FileMods {
        public File afterDownloadModification(File source);

        public Runnable postProcesing();
    }

    public interface OnImageLoaded {
        public void onImageLoaded();
    }

    public void setBGScaleType(ImageView.ScaleType scaleType) {
        bgView.setScaleType(scaleType);
    }

    public void disableProgressBar() {
        pBar.setVisibility(GONE);
    }
}
