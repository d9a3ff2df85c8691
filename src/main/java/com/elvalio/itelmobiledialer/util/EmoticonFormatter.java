/*
 * Holds the emoticon table and prepares message text for display. Emoticon codes become image
 * spans, and a file message becomes its file name.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.File;
import java.util.ArrayList;

/** Shows emoticon codes in a text as their images. */
public final class EmoticonFormatter {
	/** The emoticon pad's entries, in pad order. */
	public static final ArrayList<EmoticonEntry> emoticons = new ArrayList<EmoticonEntry>();

	static {
		// The two arrays are paired by index, so they must keep the same length and order; the pad
		// shows the emoticons in this order.
		String[] codes = { ":)", ":(", ":D", ";)", ":P", ":O", "<3", ":*" };
		int[] drawables = { R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_grin, R.drawable.emo_wink,
				R.drawable.emo_tongue, R.drawable.emo_surprised, R.drawable.emo_heart, R.drawable.emo_kiss };
		for (int i = 0; i < codes.length; i++)
			emoticons.add(new EmoticonEntry(codes[i], drawables[i]));
	}

	/** Each emoticon code in the text becomes an image span. */
	public static CharSequence getSmiledText(Context context, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (EmoticonEntry emoticon : emoticons) {
			// Matches are searched in the plain text, and the search resumes after each match, so
			// "a:):)" gets spans at 1-3 and 3-5. The codes are handled one after another, so spans
			// of different codes may overlap.
			for (int i = text.indexOf(emoticon.code); i >= 0; i = text.indexOf(emoticon.code, i + emoticon.code.length()))
				builder.setSpan(new ImageSpan(context, emoticon.drawable), i, i + emoticon.code.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/** A list preview: a file message shows the file's name, any other text its emoticons. */
	public static CharSequence format(Context context, String text) {
		// The 7-character prefix is cut off and only the last path element is kept, so
		// "[file]:/sdcard/x/a.jpg" previews as "a.jpg".
		if (text.startsWith("[file]:"))
			return new File(text.substring(7)).getName();
		return getSmiledText(context, text);
	}
}
