/*
 * Runs the key-scheduling pass and then the output pass, starting from fresh state on every call.
 * So the same key and text always give the same output, and applying the call twice gives back the
 * original text. Each output character keeps only the low 8 bits of the input character.
 */
package com.brasatix.device.util;

/**
 * RC4 (ARCFOUR) over the text's ISO-8859-1 bytes; the same call encrypts and decrypts. Key values
 * are bytes (0-255). An empty key leaves the text as it is (no cipher is set up).
 */
public class ArcFourCipher {

	public static String crypt(int[] key, String text) {
		if (text == null || key == null || key.length == 0) {
			return text;
		}
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// Key values are masked to 0-255 and used cyclically. With a key of {1, 2, 3}, index i
			// uses key[i % 3].
			j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		char[] out = new char[text.length()];
		for (int n = 0, i = 0, j = 0; n < out.length; n++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			// XORs the low byte of each character with the next keystream byte.
			out[n] = (char) ((text.charAt(n) & 0xFF) ^ s[(s[i] + s[j]) & 0xFF]);
		}
		return new String(out);
	}
}
