/*
 * Adds nothing to its parent, because the panel shown depends only on which view was tapped.
 */
package com.elvalio.itelmobiledialer.ims;

/** Shows or hides the share options panel. */
final class FileTransferButtonClickListener extends EmoticonButtonClickListener {
	FileTransferButtonClickListener(SendMessageActivity activity) {
		super(activity);
	}
}
