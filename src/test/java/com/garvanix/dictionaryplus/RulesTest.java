/*
 * Tests of the plain rules: word splitting and counting, the store's cancellable ranges, quote
 * stripping and whole-number percentages.
 */
package com.garvanix.dictionaryplus;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.UserDictionary.Words;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private static ContentValues[] words(String text) {
		return WordParser.parseWords(text, null, null, null).toArray(new ContentValues[0]);
	}

	@Test
	public void parseWordsGivesEachWordOnceWithItsColumns() {
		// Five words come out: It's, a, dog, DOG and café. "42" is skipped and "a" counts 2.
		List<ContentValues> words = WordParser.parseWords("It's a dog, a DOG! 42 café", "en", "x", null);
		assertEquals(5, words.size());
		assertEquals("It's", words.get(0).getAsString(Words.WORD));
		assertEquals("café", words.get(4).getAsString(Words.WORD));
		assertEquals("a", words.get(1).getAsString(Words.WORD));
		assertEquals(2, (int) words.get(1).getAsInteger(Words.FREQUENCY));
		assertEquals("en", words.get(1).getAsString(Words.LOCALE));
		assertEquals("x", words.get(1).getAsString(Words.SHORTCUT));
	}

	@Test
	public void wordStoreAddsOnlyNewWordsAndCancelRemovesTheUnfinishedImports() {
		WordStore store = new WordStore(Start.context());
		assertEquals(2, store.insertWords(words("one two")));
		// The store's constructor set the mark at an empty table (0), so this cancel removes both
		// words.
		store.onImportCancelled();
		assertEquals(0, store.getWords().getCount());
		assertEquals(1, store.insertWords(words("one")));
		ImportHelper.beginImport(store);
		// The mark is now the id of "one", so only "two" is new, and the cancel below removes it.
		assertEquals(1, store.insertWords(words("one two")));
		store.onImportCancelled();
		assertEquals(1, store.getWords().getCount());
		ImportHelper.beginImport(store);
		assertEquals(1, store.insertWords(words("three")));
		ImportHelper.endImport(store);
		// endImport cleared the mark, so this cancel keeps "three".
		store.onImportCancelled();
		assertEquals(2, store.getWords().getCount());
	}

	@Test
	public void cleanTextDropsQuotedLinesAndPercentagesAreWhole() {
		assertEquals("Yes\nsee you\n", ImportHelper.cleanText("Yes\n> Are you coming?\n>> Sure\nsee you\n"));
		// 2 * 100 / 3 is 66 with the fraction dropped.
		assertEquals("66", ImportHelper.getPercentage(2, 3));
	}
}
