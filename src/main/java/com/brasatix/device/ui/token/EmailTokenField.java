/*
 * Keeps recipients as ReplacementSpan tokens over single "," characters in the editable text. The
 * text's spans are the only record of which contacts were picked. Two paths create a token.
 * addObject appends one. A pick from the drop-down list goes through convertSelectionToString,
 * which stores the Contact in picked, and then replaceText, which swaps the typed fragment for a
 * token. Both paths go through insertToken, which checks the limits in canAdd. Taps and the delete
 * key find tokens through tokens(), which sorts the spans by position.
 */
package com.brasatix.device.ui.token;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Address field whose picked contacts become tokens. A token sits in the text as one separator
 * character (",") drawn as a chip with the contact's name, so reading the text as addresses
 * split on separators skips the tokens; getObjects() gives the contacts of the tokens, in order.
 * Deleting a token's character drops the token.
 */
public class EmailTokenField extends MultiAutoCompleteTextView {

	/**
	 * What a tap on a token does.
	 */
	public enum ClickStyle {
		None, Delete, Select, SelectDeselect
	}

	public static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;

	/**
	 * A separator for AddressTokenizer, so finding the start of the typed fragment stops at a
	 * token.
	 */
	private static final String TOKEN_TEXT = ",";

	private final int maxTokens;
	private final AddressTokenizer tokenizer = new AddressTokenizer();
	/**
	 * Duplicates are allowed by default. When they are refused, canAdd compares addresses ignoring
	 * case.
	 */
	private boolean allowDuplicates = true;
	/**
	 * With None, taps are never handled as token clicks and go to normal text editing.
	 */
	private ClickStyle clickStyle = ClickStyle.None;
	/** The contact picked from the list, turned into a token by replaceText. */
	private Contact picked;

	/**
	 * @param maxChars  most characters the text may hold
	 * @param lines     most lines shown
	 * @param maxTokens most tokens the field takes
	 */
	public EmailTokenField(Context context, int maxChars, int lines, int maxTokens) {
		super(context);
		this.maxTokens = maxTokens;
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChars) });
		setMaxLines(lines);
		setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		setThreshold(1);
		setTokenizer(tokenizer);
	}

	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	public void setTokenClickStyle(ClickStyle clickStyle) {
		this.clickStyle = clickStyle;
	}

	/**
	 * Adds a token for the contact at the end, unless the field is full or (duplicates not
	 * allowed) holds the same address already.
	 */
	public void addObject(Contact contact) {
		insertToken(contact, getText().length());
	}

	public List<Contact> getObjects() {
		List<Contact> objects = new ArrayList<Contact>();
		for (TokenSpan span : tokens()) {
			objects.add(span.contact);
		}
		return objects;
	}

	/**
	 * Shows the tokens with this address as invalid.
	 */
	public void markInvalid(String email) {
		for (TokenSpan span : tokens()) {
			if (span.contact.getEmail() != null && span.contact.getEmail().equalsIgnoreCase(email)) {
				span.invalid = true;
			}
		}
		invalidate();
	}

	private TokenSpan[] tokens() {
		final Editable text = getText();
		TokenSpan[] spans = text.getSpans(0, text.length(), TokenSpan.class);
		// getSpans does not promise text order, so the spans are sorted by start. This keeps
		// getObjects in the order shown.
		Arrays.sort(spans, new Comparator<TokenSpan>() {
			@Override
			public int compare(TokenSpan a, TokenSpan b) {
				return text.getSpanStart(a) - text.getSpanStart(b);
			}
		});
		return spans;
	}

	private boolean canAdd(Contact contact) {
		TokenSpan[] spans = tokens();
		// The limit counts the tokens already present. With maxTokens 0 nothing can be added.
		if (spans.length >= maxTokens) {
			return false;
		}
		if (!allowDuplicates) {
			for (TokenSpan span : spans) {
				String email = span.contact.getEmail();
				// equalsIgnoreCase is false for a null argument, so a contact without an address
				// never counts as a duplicate.
				if (email != null && email.equalsIgnoreCase(contact.getEmail())) {
					return false;
				}
			}
		}
		return true;
	}

	private void insertToken(Contact contact, int at) {
		if (contact == null || !canAdd(contact)) {
			return;
		}
		Editable text = getText();
		text.insert(at, TOKEN_TEXT);
		// Exclusive at both ends, so text typed right next to the token does not join its span.
		text.setSpan(new TokenSpan(contact), at, at + TOKEN_TEXT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setSelection(Math.min(at + TOKEN_TEXT.length(), text.length()));
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		// Every list pick passes through here first. picked is set to null for anything that is
		// not a Contact, so replaceText then falls back to plain text.
		picked = (selectedItem instanceof Contact) ? (Contact) selectedItem : null;
		return super.convertSelectionToString(selectedItem);
	}

	/**
	 * A contact picked from the list replaces the typed part with its token.
	 */
	@Override
	protected void replaceText(CharSequence text) {
		Contact contact = picked;
		// Cleared before use, so a stored pick is applied at most once.
		picked = null;
		if (contact == null) {
			super.replaceText(text);
			return;
		}
		// Ends the keyboard's composing region before the text is edited, so the composition is
		// not written back over the token.
		clearComposingText();
		Editable editable = getText();
		int end = getSelectionEnd();
		// Finds the start of the typed fragment. For "a, jo" with the cursor at 5, it walks back
		// past "jo" and stops at 3 because index 2 is a space; "jo" is deleted and the token goes
		// in at 3.
		int start = tokenizer.findTokenStart(editable, end);
		editable.delete(start, end);
		insertToken(contact, start);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (clickStyle != ClickStyle.None && event.getAction() == MotionEvent.ACTION_UP) {
			int offset = getOffsetForPosition(event.getX(), event.getY());
			Editable text = getText();
			for (TokenSpan span : tokens()) {
				int start = text.getSpanStart(span);
				// The offset range includes the position just after the token's character, so a
				// tap at the token's right edge also selects it.
				if (offset >= start && offset <= start + TOKEN_TEXT.length()) {
					onTokenClicked(span);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	private void onTokenClicked(TokenSpan clicked) {
		if (clickStyle == ClickStyle.Delete) {
			removeToken(clicked);
			return;
		}
		// Computed before all selections are cleared. Select always selects; SelectDeselect flips
		// the clicked token's earlier state. At most one token stays selected.
		boolean select = clickStyle == ClickStyle.Select || !clicked.selected;
		for (TokenSpan span : tokens()) {
			span.selected = false;
		}
		clicked.selected = select;
		invalidate();
	}

	private void removeToken(TokenSpan span) {
		Editable text = getText();
		int start = text.getSpanStart(span);
		int end = text.getSpanEnd(span);
		// The span is removed before its character. start stays -1 when the span is no longer in
		// the text, and then nothing is deleted.
		text.removeSpan(span);
		if (start >= 0 && end >= start) {
			text.delete(start, end);
		}
	}

	/**
	 * Delete removes a selected token.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first selected token is removed. Without a selected token the key falls through
		// to normal editing.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			for (TokenSpan span : tokens()) {
				if (span.selected) {
					removeToken(span);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Splits the text on commas, semicolons and spaces, as the form reads the addresses.
	 */
	private static class AddressTokenizer implements Tokenizer {

		private static boolean isSeparator(char c) {
			return c == ',' || c == ';' || c == ' ';
		}

		@Override
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;
			while (i > 0 && !isSeparator(text.charAt(i - 1))) {
				i--;
			}
			return i;
		}

		@Override
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			while (i < text.length() && !isSeparator(text.charAt(i))) {
				i++;
			}
			return i;
		}

		@Override
		public CharSequence terminateToken(CharSequence text) {
			// Used for plain-text completions that are not contacts. It appends a separator so the
			// next address starts fresh.
			return text + ", ";
		}
	}

	/**
	 * Draws a token as a rounded chip with the contact's name: grey, blue when selected, red when
	 * marked invalid.
	 */
	private static class TokenSpan extends ReplacementSpan {
		private static final int PAD = 12;
		private static final int GAP = 6;

		final Contact contact;
		boolean selected;
		boolean invalid;

		TokenSpan(Contact contact) {
			this.contact = contact;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			if (fm != null) {
				// Fills in the font metrics so a line holding tokens keeps the normal line height.
				paint.getFontMetricsInt(fm);
			}
			// The reserved width is the chip plus GAP. With a label 60px wide, getSize gives 60 +
			// 24 + 6 = 90, and the chip drawn is 84px, leaving a 6px gap after it.
			return (int) (paint.measureText(contact.toString()) + 2 * PAD + GAP);
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
				Paint paint) {
			String label = contact.toString();
			int color = paint.getColor();
			paint.setColor(invalid ? 0xFFFFCDD2 : selected ? 0xFF90CAF9 : 0xFFE0E0E0);
			canvas.drawRoundRect(new RectF(x, top + 2, x + paint.measureText(label) + 2 * PAD, bottom - 2), PAD, PAD, paint);
			paint.setColor(invalid ? 0xFFC62828 : 0xFF212121);
			canvas.drawText(label, x + PAD, y, paint);
			// Restores the colour, because the Paint is shared with the rest of the text.
			paint.setColor(color);
		}
	}
}
