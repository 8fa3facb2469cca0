/*
 * Stand-in for Glide (its AAR and androidx dependencies can't be had here): a small loader that
 * fetches an http or file URL off the main thread, decodes it into a Drawable and tells the
 * listener on the main thread.
 */
package com.bumptech.glide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Glide {
    public final Activity activity;
    public String model;
    public RequestListener<Drawable> listener;

    public Glide(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns a new Glide for each call, whereas the library's with returns a RequestManager.
     */
    public static Glide with(Activity activity) {
        return new Glide(activity);
    }

    public Glide load(String url) {
        model = url;
        return this;
    }

    public Glide listener(RequestListener<Drawable> requestListener) {
        listener = requestListener;
        return this;
    }

    public void submit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                String error = null;
                try (InputStream in = new URL(model).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap == null) {
                        error = "not an image: " + model;
                    }
                } catch (IOException e) {
                    error = e.toString();
                }
                final Drawable drawable = bitmap == null ? null : new BitmapDrawable(activity.getResources(), bitmap);
                final String failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (drawable != null) {
                            DataSource source = model.startsWith("http") ? DataSource.REMOTE : DataSource.LOCAL;
                            // Passes a null target, whereas the library hands the listener the
                            // request's own target; isFirstResource is always true here.
                            listener.onResourceReady(drawable, model, null, source, true);
                        } else {
                            listener.onLoadFailed(new GlideException(failure), model, null, true);
                        }
                    }
                });
            }
        }).start();
    }
}
