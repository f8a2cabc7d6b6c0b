/*
 * Keeps learned words in a SQLite table with unique word text and a row id that only grows.
 * insertWords skips words already held, and the mark set through ImportHelper lets
 * onImportCancelled delete just the rows added after it.
 */
package com.garvanix.dictionaryplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.UserDictionary;

/**
 * SQLite store of the words learned and waiting to be imported into the user dictionary. An
 * import begins when the store is created or at ImportHelper.beginImport, and ends at
 * ImportHelper.endImport. onImportCancelled() removes the words added since it began.
 */
public class WordStore extends SQLiteOpenHelper {
	private static final String TABLE = "words";
	/** Highest row id when the current import began, -1 when no import is under way */
	long importStart;

	public WordStore(Context context) {
		// The constructor calls lastId, which opens the database, so the table is created here on
		// first use.
		super(context, "words.db", null, 1);
		ImportHelper.beginImport(this);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT never reuses the ids of deleted rows, so "_id > mark" only matches rows
		// added after the mark. UNIQUE makes a repeated word a conflict that insertWords ignores,
		// and the comparison is case-sensitive.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + UserDictionary.Words.WORD + " TEXT NOT NULL UNIQUE, "
				+ UserDictionary.Words.LOCALE + " TEXT, " + UserDictionary.Words.FREQUENCY + " INTEGER, " + UserDictionary.Words.SHORTCUT + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	long lastId() {
		return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT ifnull(max(_id), 0) FROM " + TABLE, null);
	}

	/**
	 * Stores the words not held yet
	 * @return The number of words added
	 */
	public int insertWords(ContentValues[] words) {
		SQLiteDatabase db = getWritableDatabase();
		int added = 0;
		for (ContentValues word : words) {
			// insertWithOnConflict returns -1 for an ignored duplicate, so only new rows are
			// counted.
			if (db.insertWithOnConflict(TABLE, null, word, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
				added++;
			}
		}
		return added;
	}

	/**
	 * Removes the words added since the import began, so that the range read again next time
	 * learns them again.
	 */
	public void onImportCancelled() {
		// After endImport or an earlier cancel, the mark is -1 and nothing is deleted. For
		// example, with the mark at 1 and "two" added as id 2, the cancel deletes id 2 only.
		if (importStart >= 0) {
			getWritableDatabase().delete(TABLE, "_id > ?", new String[] {String.valueOf(importStart)});
		}
		importStart = -1;
	}

	/** The stored words in alphabetical order, in columns _id and word */
	public Cursor getWords() {
		// _id is included because CursorAdapter needs it; the default binary ordering puts
		// capitalised words before lowercase ones.
		return getReadableDatabase().query(TABLE, new String[] {"_id", UserDictionary.Words.WORD}, null, null, null, null, UserDictionary.Words.WORD);
	}
}
