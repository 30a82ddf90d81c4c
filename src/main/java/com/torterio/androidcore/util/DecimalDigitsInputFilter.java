package com.torterio.androidcore.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only if the text stays a number with at most beforeZero digits before the
 * decimal point and afterZero digits after it.
 */
public class DecimalDigitsInputFilter implements InputFilter {

	private final Pattern mPattern;

	public DecimalDigitsInputFilter(int beforeZero, int afterZero) {
		// With afterZero 0 no point is accepted. With (4, 2), "1234.5", "." and "" match, but
		// "12345" does not.
		mPattern = Pattern.compile("\\d{0," + beforeZero + "}" + (afterZero > 0 ? "(\\.\\d{0," + afterZero + "})?" : ""));
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// The text as it would read after the edit, so deletions and pastes in the middle are
		// checked too.
		String v_result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		// null keeps the edit, "" drops it.
		return mPattern.matcher(v_result).matches() ? null : "";
	}
}
