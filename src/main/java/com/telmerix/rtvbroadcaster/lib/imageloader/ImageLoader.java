package com.telmerix.rtvbroadcaster.lib.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails off the main thread into image views, keeping them in memory and in the
 * app's cache folder. A view shows the placeholder until its image arrives; a recycled view
 * only takes the image it last asked for.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/** One pool and one main-thread handler serve every loader (each list makes its own loader). */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "thumbs");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, int placeholder, final ImageView imageView) {
		imageView.setImageResource(placeholder);
		load(url, imageView, false);
	}

	/**
	 * The thumbnail of a video file on the device.
	 */
	public void DisplayVideoThumb(final String path, final ImageView imageView) {
		imageView.setImageDrawable(null);
		load(path, imageView, true);
	}

	private void load(final String key, final ImageView imageView, final boolean isVideo) {
		requests.put(imageView, key);
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = isVideo
						? ThumbnailUtils.createVideoThumbnail(key, MediaStore.Images.Thumbnails.MINI_KIND)
						: fetch(key);
				if (bitmap == null)
					return;
				memoryCache.put(key, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(requests.get(imageView)))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap fetch(String url) {
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		try {
			if (!file.exists()) {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
				out.close();
				in.close();
				connection.disconnect();
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			Log.e(TAG, "Cannot load " + url + ": " + e);
			file.delete();
			return null;
		}
	}
}
