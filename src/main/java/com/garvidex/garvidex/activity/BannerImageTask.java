package com.garvidex.garvidex.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the ad image and sets it on the banner; a failed download leaves the banner image as
 * it is.
 */
public final class BannerImageTask extends AsyncTask<String, Void, Bitmap> {

    public final ActivityMain activity;
    public final ImageView imageView;

    public BannerImageTask(ActivityMain activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // try-with-resources closes the stream even when decoding throws.
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Runs on the main thread, so the view can be touched here.
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }
}
