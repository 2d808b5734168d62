package com.ZaltaZa.slingShotPortfolio.ImageProcessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.filetask.ImageUtils;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails into image views off the UI thread, keeping decoded bitmaps in a memory cache.
 * Each view remembers the last path asked for it; a result arriving for a view that has since been
 * bound to another path is dropped. With small set, only the cached small thumbnail is read (it is
 * generated elsewhere, which then asks again), and the spinner stays up while it is missing.
 * Otherwise the regular thumbnail is read or created.
 */
public enum AsyncThumbLoader {
    INSTANCE;

    public final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    public final Map<ImageView, String> viewKeys = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    public final ExecutorService executor = Executors.newFixedThreadPool(3);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile int generation = 0;

    public void clearCache() {
        generation++;
        cache.evictAll();
    }

    public void loadBitmap(final String path, final boolean small, final ImageView view,
                           final ProgressBar spinner, Context context) {
        final String key = (small ? "small:" : "regular:") + path;
        viewKeys.put(view, key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            if (spinner != null) spinner.setVisibility(View.GONE);
            return;
        }
        view.setImageDrawable(null);
        if (spinner != null) spinner.setVisibility(View.VISIBLE);
        final int startGeneration = generation;
        executor.submit(new Runnable() {
            public void run() {
                final Bitmap bitmap;
                if (small) {
                    String thumb = ImageUtils.getThumbPath(path, true);
                    bitmap = new File(thumb).exists() ? ImageUtils.decodeSafely(thumb, null) : null;
                } else {
                    bitmap = ImageUtils.getOrCreateThumbnail(path, false);
                }
                if (bitmap != null && startGeneration == generation) cache.put(key, bitmap);
                handler.post(new Runnable() {
                    public void run() {
                        if (!key.equals(viewKeys.get(view))) return;
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        }
                        // A missing small thumbnail keeps the spinner until it is generated.
                        if (spinner != null && (bitmap != null || !small)) spinner.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}
