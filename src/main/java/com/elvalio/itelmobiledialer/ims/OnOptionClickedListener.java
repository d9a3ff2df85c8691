/*
 * Callback that a share-options host implements; the option id tells it which source was picked.
 */
package com.elvalio.itelmobiledialer.ims;

/** Host of the share options: 0 camera picture, 1 video, 2 gallery, 3 file chooser. */
public interface OnOptionClickedListener {
	void onMediaOptionSelected(int optionId);
}
