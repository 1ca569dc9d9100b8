/*
 * Spannable text with one style span and one absolute size span over its whole length.
 */
package com.brasatix.device.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;

/**
 * Text in one typeface style (Typeface.NORMAL, BOLD, ITALIC, ...) and one size in sp, over its
 * whole length; used as a field's hint so the hint keeps its own look whatever the field's text.
 */
public class TypefaceSpannableString extends SpannableString {

	public TypefaceSpannableString(String text, int style, float sizeSp) {
		super(text);
		// Inclusive at both ends, so text inserted at the start or the end takes the same style
		// and size.
		setSpan(new StyleSpan(style), 0, length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		// The second argument true counts the size in density-independent pixels; 13.6 rounds to
		// 14.
		setSpan(new AbsoluteSizeSpan(Math.round(sizeSp), true), 0, length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}
}
