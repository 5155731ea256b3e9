/*
 * Shows remote images in ImageViews. It tries a static in-memory cache of soft references first,
 * then a file in the app's files directory, and otherwise shows a default image while a pool of
 * five threads downloads and decodes the image. The decoded bitmap goes back through a Handler to
 * the thread that called loadAsync. That thread draws it only if the view is still tagged with the
 * same URL, then caches the bitmap and saves it to a file. The cache, pool and view tags are
 * static, so every loader shares them.
 */
package com.pritarel.ebalance.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	// 使用HashMap，软引用缓存
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	// 执行图片读取操作的线程池
	private static ExecutorService threadPool = Executors.newFixedThreadPool(5);

	private Bitmap placeholder;
	/**
	 * Weak keys let discarded views be collected; the last URL put for a view wins, which drops
	 * results of its earlier requests.
	 */
	private static Map<ImageView, String> imageTags = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader() {

	}

	public ImageLoader(Bitmap placeholder) {
		this.placeholder = placeholder;
	}

	// 设置默认占位图片
	public void setPlaceholder(final Bitmap bitmap) {
		placeholder = bitmap;
	}

	public void display(final String url, final ImageView imgView) {
		display(url, imgView, placeholder, 0, 0);
	}

	public void display(final String url, final ImageView imgView,
			final Bitmap defaultImg) {
		display(url, imgView, defaultImg, 0, 0);
	}

	public void display(final String url, final ImageView imgView,
			Bitmap defaultImg, int maxWidth, int maxHeight) {
		// The tag is set before any early return, so a late download for a previous URL is ignored
		// even when this image comes from cache.
		imageTags.put(imgView, url);
		// 从缓存中获取
		final Bitmap cacheImg = getCachedBitmap(url);
		if (cacheImg != null) {
			imgView.setImageBitmap(cacheImg);
			return;
		}
		// 从本地文件获取
		String urlFileName = FileNameUtil.getFileName(url);
		String filePath = imgView.getContext().getFilesDir() + File.separator
				+ urlFileName;
		File imgFile = new File(filePath);
		// A file hit is shown but not put into the memory cache.
		if (imgFile.exists()) {
			imgView.setImageBitmap(BitmapFileStore.loadBitmap(imgView.getContext(),
					urlFileName));
			return;
		}
		// 设置默认图片
		imgView.setImageBitmap(defaultImg);
		// 异步加载
		loadAsync(url, imgView, maxWidth, maxHeight);
	}

	// 从缓存中获取图片
	public Bitmap getCachedBitmap(final String url) {
		if (cache.containsKey(url)) {
			// Returns null when the soft reference has been cleared, so display falls through to
			// the file or the network.
			return cache.get(url).get();
		}

		return null;
	}

	// 异步加载
	public void loadAsync(final String url, final ImageView imgView,
			final int maxWidth, final int maxHeight) {
		// new Handler() binds to the calling thread's looper, so loadAsync must run on a thread
		// that has one, normally the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String tag = imageTags.get(imgView);
				if (tag != null && tag.equals(url)) {
					// A failed download sends null and leaves the default image in place.
					if (msg.obj != null) {
						imgView.setImageBitmap((Bitmap) msg.obj);
						cache.put(url, new SoftReference<Bitmap>((Bitmap) msg.obj));

						try {
							BitmapFileStore.saveBitmap(imgView.getContext(),
									FileNameUtil.getFileName(url), (Bitmap) msg.obj);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				Bitmap bitmap = decodeBitmap(url, maxWidth, maxHeight);
				msg.obj = bitmap;
				handler.sendMessage(msg);
			}
		});
	}

	// 下载并解析图片，缩小到maxWidth/maxHeight以内（0为不限）；失败时返回null
	private Bitmap decodeBitmap(final String url, final int maxWidth,
			final int maxHeight) {
		try {
			InputStream in = new URL(url).openStream();
			// The whole body is buffered in memory so it can be decoded twice, once for size and
			// once for pixels.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// Doubles the sample size until both sides fit. For example, 1000x600 with max 300x0
			// gives 1000/2=500 (too wide), then 1000/4=250, so sample 4 yields about 250x150.
			while ((maxWidth > 0 && options.outWidth / sample > maxWidth)
					|| (maxHeight > 0 && options.outHeight / sample > maxHeight)) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
