/*
 * Implemented by the activity that hosts EmoPadFragment, which casts the activity to this type.
 */
package com.elvalio.itelmobiledialer.ims;

/** Host of the emoticon pad: gets the index of the tapped emoticon in EmoticonFormatter.emoticons. */
public interface EmoticonSelectedListener {
	void onEmoticonSelected(int index);
}
