/*
 * Immutable pairing of an emoticon's typed code with its drawable resource, built by
 * EmoticonFormatter.
 */
package com.elvalio.itelmobiledialer.util;

/** One emoticon: the code typed in the text and the drawable shown for it. */
public final class EmoticonEntry {
	public final String code;
	public final int drawable;

	EmoticonEntry(String code, int drawable) {
		this.code = code;
		this.drawable = drawable;
	}
}
