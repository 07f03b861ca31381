/*
 * SpannableStringBuilder that tolerates out-of-range reads: charAt returns a space and getChars
 * does nothing, leaving dest untouched, instead of throwing.
 */
package com.zalneren.callsautoresponder.utils;

import android.text.SpannableStringBuilder;

public class SafeSpannableBuilder extends SpannableStringBuilder {

	public SafeSpannableBuilder() {
		super("");
	}

	@Override
	public char charAt(int where) {
		if (where < 0 || where >= length()) {
			return ' ';
		}
		return super.charAt(where);
	}

	/**
	 * Only start and end are checked; destoff is passed through unchanged.
	 */
	@Override
	public void getChars(int start, int end, char[] dest, int destoff) {
		if (end >= start) {
			int length = length();
			if (start <= length && end <= length) {
				if (start >= 0 && end >= 0) {
					super.getChars(start, end, dest, destoff);
				}
			}
		}
	}

	public SafeSpannableBuilder(CharSequence text) {
		super(text);
	}

}
