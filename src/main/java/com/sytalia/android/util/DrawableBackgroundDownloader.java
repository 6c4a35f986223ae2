package com.sytalia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews off the main thread. Each target is tagged with the URL it
 * waits for, so a view recycled for another URL before its download ends keeps the newer image.
 * Every instance shares one memory cache of loaded bitmaps and one pool of download threads.
 */
public class DrawableBackgroundDownloader {

	public static final String TAG = "DRAWABLE_BACKGROUND_DOWNLOADER";

	private static final int THREADS = 3;

	private static LruCache<String, Bitmap> cache;
	private static ExecutorService executor;

	private Context context;
	private boolean keepPreviousImage;
	private Handler handler;

	/**
	 * @param keepPreviousImage when false the target is cleared while its image loads; when true it
	 *                          keeps showing its previous image until the new one arrives
	 */
	public DrawableBackgroundDownloader(Context context, boolean keepPreviousImage) {
		this.context = context;
		this.keepPreviousImage = keepPreviousImage;
		this.handler = new Handler(Looper.getMainLooper());

		synchronized (DrawableBackgroundDownloader.class) {
			if (executor == null) {
				executor = Executors.newFixedThreadPool(THREADS);
			}
			if (cache == null) {
				// An eighth of the memory the app may use, counted in kilobytes.
				int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
				cache = new LruCache<String, Bitmap>(cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						return bitmap.getByteCount() / 1024;
					}
				};
			}
		}
	}

	/**
	 * Must be called on the main thread. A cached image is set at once; otherwise it is downloaded
	 * and set only if the target still waits for this URL. The callback, which may be null, gets
	 * the bitmap, or onCanceled when the download failed or the target moved on to another URL.
	 */
	public void loadDrawable(final String url, final ImageView target, final OnImageLoaded callback) {
		target.setTag(url);

		if (Utils.isEmpty(url)) {
			target.setImageDrawable(null);
			if (callback != null) callback.onCanceled();
			return;
		}

		Bitmap cached = cache.get(url);
		if (cached != null) {
			target.setImageBitmap(cached);
			if (callback != null) callback.onImageLoaded(cached);
			return;
		}

		if (!keepPreviousImage) {
			target.setImageDrawable(null);
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = HttpUtils.getImage(url);
				if (bitmap != null) {
					cache.put(url, bitmap);
				} else {
					mzLog.e(TAG, "could not load image: " + url);
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been rebound to another URL while this one loaded.
						if (bitmap != null && url.equals(target.getTag())) {
							target.setImageBitmap(bitmap);
							if (callback != null) callback.onImageLoaded(bitmap);
						} else {
							if (callback != null) callback.onCanceled();
						}
					}
				});
			}
		});
	}
}
