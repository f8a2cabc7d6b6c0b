/*
 * Turns text into one ContentValues per distinct word, counting repeats as FREQUENCY and keeping
 * the order in which words first appear.
 */
package com.garvanix.dictionaryplus;

import android.content.ContentValues;
import android.content.Context;
import android.provider.UserDictionary.Words;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits text into the words to learn. A word is a run of letters, apostrophes allowed between
 * them.
 */
public class WordParser {
	/**
	 * Letters of any script count; an apostrophe counts only between letters. So "It's" stays
	 * whole, "dogs'" gives "dogs" and "42" gives nothing.
	 */
	private static final Pattern WORD = Pattern.compile("\\p{L}+('\\p{L}+)*");

	/**
	 * @return The words of the text, once each, as UserDictionary.Words values: WORD, LOCALE (lang),
	 * FREQUENCY (occurrences in the text) and SHORTCUT when given
	 */
	public static ArrayList<ContentValues> parseWords(String text, String lang, String shortcut, Context context) {
		// Keyed by the exact match, so "a DOG, a dog" yields a (2), DOG (1) and dog (1), in that
		// order.
		Map<String, ContentValues> words = new LinkedHashMap<String, ContentValues>();
		Matcher matcher = WORD.matcher(text);
		while (matcher.find()) {
			ContentValues values = words.get(matcher.group());
			if (values == null) {
				values = new ContentValues();
				values.put(Words.WORD, matcher.group());
				values.put(Words.LOCALE, lang);
				// Starts at 0 because the increment below also counts the first occurrence.
				values.put(Words.FREQUENCY, 0);
				if (shortcut != null) {
					values.put(Words.SHORTCUT, shortcut);
				}
				words.put(matcher.group(), values);
			}
			values.put(Words.FREQUENCY, values.getAsInteger(Words.FREQUENCY) + 1);
		}
		return new ArrayList<ContentValues>(words.values());
	}
}
