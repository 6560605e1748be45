package com.solsaren.timepass.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images by URL into ImageViews: the loading drawable first, then the bitmap downloaded on
 * a worker thread. Bitmaps stay in memory, so a URL seen before is shown at once.
 */
public class ImageLoader {

	/**
	 * Three download threads shared by every loader. Daemon threads, so they never keep the
	 * process alive.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageLoader");
					t.setDaemon(true);
					return t;
				}
			});

	/**
	 * Up to an eighth of the heap, counted in bitmap bytes; the least recently used go first.
	 */
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return Math.max(1, bitmap.getByteCount());
		}
	};

	/**
	 * The URL each ImageView wants now. A recycled list row asks for another URL, and the older
	 * download must then not be shown in it.
	 */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(String url, int loadingResId, ImageView imageView) {
		if (url == null) {
			imageViews.remove(imageView);
			imageView.setImageResource(loadingResId);
			return;
		}
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(loadingResId);
		executor.execute(new PhotoLoader(url, imageView));
	}

	private boolean wanted(String url, ImageView imageView) {
		return url.equals(imageViews.get(imageView));
	}

	private class PhotoLoader implements Runnable {
		final String url;
		final ImageView imageView;

		PhotoLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			if (!wanted(url, imageView)) {
				return;
			}
			final Bitmap bitmap;
			try {
				InputStream in = new URL(url).openStream();
				try {
					bitmap = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// The loading drawable stays.
				e.printStackTrace();
				return;
			}
			if (bitmap == null) {
				return;
			}
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (wanted(url, imageView)) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
