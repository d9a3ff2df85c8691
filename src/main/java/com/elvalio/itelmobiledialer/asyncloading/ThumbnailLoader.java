package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads image and video thumbnails into ImageViews on a worker thread, through a memory cache and
 * a disk cache; new thumbnails reach the disk when the cache is flushed.
 */
public class ThumbnailLoader {
	private final int size;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final Object pauseLock = new Object();
	private final Map<File, Bitmap> unsaved = new HashMap<File, Bitmap>();
	private Bitmap loadingImage;
	private LruCache<String, Bitmap> memoryCache;
	private File diskDir;
	private ExecutorService worker;
	private volatile boolean paused;
	private boolean workPaused;

	/** size: the thumbnail's shorter side in pixels. */
	public ThumbnailLoader(Context context, int size) {
		this.size = size;
	}

	public void setLoadingImage(Bitmap bitmap) {
		loadingImage = bitmap;
	}

	public void addCache(FragmentManager fragmentManager, ThumbnailCacheParams params) {
		memoryCache = new LruCache<String, Bitmap>(params.memoryCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
		diskDir = params.diskCacheDir;
	}

	public void initialize() {
		diskDir.mkdirs();
		worker = Executors.newSingleThreadExecutor();
	}

	/** Shows the loading image, then the file's thumbnail once decoded, if the view still shows that file. */
	public void loadImage(final String path, final ImageView view) {
		view.setTag(path);
		Bitmap cached = memoryCache.get(path);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		view.setImageBitmap(loadingImage);
		worker.execute(new Runnable() {
			public void run() {
				synchronized (pauseLock) {
					while (workPaused && !paused)
						try {
							pauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
				}
				if (paused)
					return;
				final Bitmap bitmap = decode(path);
				if (bitmap == null)
					return;
				memoryCache.put(path, bitmap);
				uiHandler.post(new Runnable() {
					public void run() {
						if (!paused && path.equals(view.getTag()))
							view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	// From the disk cache, else decoded from the file (sampled image, or a video frame).
	Bitmap decode(String path) {
		File file = new File(diskDir, Integer.toHexString(path.hashCode()) + ".jpg");
		if (file.exists())
			return BitmapFactory.decodeFile(file.getPath());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		Bitmap bitmap;
		if (options.outWidth > 0) {
			options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / size);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
		} else {
			bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		if (bitmap != null)
			synchronized (unsaved) {
				unsaved.put(file, bitmap);
			}
		return bitmap;
	}

	/** Paused, waiting loads give up and finished ones are not shown. */
	public void setPaused(boolean paused) {
		this.paused = paused;
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}

	/** While work is paused (a fling) loads wait. */
	public void setWorkPaused(boolean pause) {
		synchronized (pauseLock) {
			workPaused = pause;
			pauseLock.notifyAll();
		}
	}

	/** Writes the thumbnails decoded since the last flush to the disk cache. */
	public void flushCache() {
		worker.execute(new Runnable() {
			public void run() {
				synchronized (unsaved) {
					for (Map.Entry<File, Bitmap> entry : unsaved.entrySet())
						try {
							FileOutputStream out = new FileOutputStream(entry.getKey());
							entry.getValue().compress(Bitmap.CompressFormat.JPEG, 85, out);
							out.close();
						} catch (IOException ex) {
							Log.e("ThumbnailLoader", String.valueOf(ex));
						}
					unsaved.clear();
				}
			}
		});
	}

	public void closeCache() {
		flushCache();
		worker.shutdown();
		memoryCache.evictAll();
	}
}
