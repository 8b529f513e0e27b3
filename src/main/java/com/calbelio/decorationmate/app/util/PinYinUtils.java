/*
 * Walks the text by code point, turns each Han character into the lower-case first letter of its
 * ICU Latin transliteration and copies every other code point unchanged. The transliterator is
 * built lazily once and shared.
 */
package com.calbelio.decorationmate.app.util;

import android.icu.text.Transliterator;

/**
 * Pinyin initials of Chinese text, used for the A-Z sections and the search of contacts: each
 * Chinese character gives the first letter of its pinyin ("张三" gives "zs"), every other
 * character is kept as it is ("Bob" stays "Bob").
 */
public class PinYinUtils {

	private static Transliterator hanToLatin;

	private static synchronized Transliterator transliterator() {
		if (hanToLatin == null) {
			// Han-Latin produces toned pinyin and Latin-ASCII strips the marks, so the first
			// character is a plain letter.
			hanToLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		}
		return hanToLatin;
	}

	public static String toPinYin(String text) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			String ch = new String(Character.toChars(cp));
			if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
				String latin = transliterator().transliterate(ch).trim();
				// A Han character whose transliteration gives no leading letter is kept as the
				// character itself.
				if (latin.length() > 0 && Character.isLetter(latin.charAt(0))) {
					ch = latin.substring(0, 1).toLowerCase();
				}
			}
			result.append(ch);
			i += Character.charCount(cp);
		}
		return result.toString();
	}
}
