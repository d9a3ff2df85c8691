package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;

import java.io.File;

/** Thumbnail cache settings: memory size in kilobytes and a disk folder in the app's cache dir. */
public class ThumbnailCacheParams {
	public int memoryCacheSize;
	final File diskCacheDir;

	public ThumbnailCacheParams(Context context, String uniqueName) {
		diskCacheDir = new File(context.getCacheDir(), uniqueName);
	}
}
