/*
 * List screen that shows the WordStore's words through a SimpleCursorAdapter and, like
 * MainActivity, reports its resume and pause to ImportHelper.
 */
package com.garvanix.dictionaryplus;

import android.app.ListActivity;
import android.os.Bundle;
import android.provider.UserDictionary.Words;
import android.widget.SimpleCursorAdapter;

/** Lists the words the store holds, waiting to be imported into the user dictionary */
public class WordsToImport_Activity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Flags 0 leave the cursor unwatched, so the list shows the words as they were when the
		// screen opened.
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, new WordStore(this).getWords(),
				new String[] {Words.WORD}, new int[] {android.R.id.text1}, 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImportHelper.setAppVisible(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImportHelper.setAppVisible(false);
	}
}
