package com.elvalio.itelmobiledialer.asyncloading;

import android.os.Build;

/** Platform feature checks by API level. */
public final class VersionUtils {

	/** Environment.getExternalStoragePublicDirectory exists from API 8. */
	public static boolean supportsPublicDirectories() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
