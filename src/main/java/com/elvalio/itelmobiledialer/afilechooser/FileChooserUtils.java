package com.elvalio.itelmobiledialer.afilechooser;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Turns picked Uris into file paths. */
public final class FileChooserUtils {

	/** A file Uri gives its path, a content Uri the file path the provider stores for it. */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
				null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** A path is local unless it is a web address. */
	public static boolean isLocal(String path) {
		return !path.startsWith("http://") && !path.startsWith("https://");
	}
}
