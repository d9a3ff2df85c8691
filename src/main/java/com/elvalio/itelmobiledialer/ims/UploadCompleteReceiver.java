/*
 * On each broadcast, decodes the stored profile image file through ProfileImageHelper and sets the
 * result on the fragment's owner image view.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows the user's own picture once its upload has been stored. */
final class UploadCompleteReceiver extends BroadcastReceiver {
	final StatusChangeFragment fragment;

	UploadCompleteReceiver(StatusChangeFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * The intent's contents are never read: any delivery reloads the picture file.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// the stored picture is already scaled for upload: it is shown as it is
		fragment.ownerImage.setImageBitmap(ProfileImageHelper.decodeScaledBitmap(ProfileImageHelper.getProfileImageFile(context, null)
				.getAbsolutePath(), 0, 0));
	}
}
