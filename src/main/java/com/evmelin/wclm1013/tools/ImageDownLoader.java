/*
 * Image lookup in three levels shared by all instances: a static LRU of bitmaps, then a file named
 * after the url in the given directory, then a download on a two-thread pool. A download saves the
 * raw bytes to that file, fills the cache and posts the bitmap to the listener. The post goes
 * through a Handler bound to the main looper of the context given at construction.
 */
package com.evmelin.wclm1013.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Images by url: from memory, else from the file saved in dir, else downloaded in the background,
 * saved in dir and handed to the listener on the main thread.
 */
public class ImageDownLoader {

	/**
	 * sizeOf is not overridden, so the limit counts entries, not bytes: at most 64 bitmaps of any
	 * size.
	 */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(64);
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

	private Handler mHandler;

	public interface onImageLoaderListener {
		void onImageLoader(Bitmap bitmap, String url);
	}

	public ImageDownLoader(Context context) {
		mHandler = new Handler(context.getMainLooper());
	}

	// The bitmap when it is at hand, else null; the listener then gets it once it is downloaded.
	public Bitmap downloadImage(final String dir, final String url, final onImageLoaderListener listener) {
		Bitmap bitmap = sMemoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		final File file = new File(dir, url.replaceAll("[^A-Za-z0-9._-]", "_"));
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getPath());
			// A file that fails to decode falls through to a fresh download, which overwrites it.
			if (bitmap != null) {
				sMemoryCache.put(url, bitmap);
				return bitmap;
			}
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					byte[] data = FileUtils.readAll(in);
					in.close();
					final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					// Bytes that do not decode to an image are neither saved nor reported, so the
					// listener is never called for them.
					if (bitmap == null) {
						return;
					}
					new File(dir).mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					out.write(data);
					out.close();
					sMemoryCache.put(url, bitmap);
					// The listener runs on the main thread, so it can set the bitmap on a view.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onImageLoader(bitmap, url);
						}
					});
				} catch (Exception e) {
					Log.i("ImageDownLoader", url + " 下载失败 = " + e, true);
				}
			}
		});
		return null;
	}
}
