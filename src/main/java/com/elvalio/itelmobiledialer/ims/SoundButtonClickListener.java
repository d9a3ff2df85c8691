/*
 * Adds no code of its own: its behaviour comes wholly from EmoticonButtonClickListener.
 */
package com.elvalio.itelmobiledialer.ims;

/** Shows or hides the voice note recorder. */
final class SoundButtonClickListener extends EmoticonButtonClickListener {
	SoundButtonClickListener(SendMessageActivity activity) {
		super(activity);
	}
}
