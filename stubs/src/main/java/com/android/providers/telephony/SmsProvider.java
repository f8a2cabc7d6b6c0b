/*
 * Keeps SMS rows in an in-memory table. query limits results to the uri's box unless the uri names
 * all boxes, and insert stamps each row with its box's type.
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's SMS store: the content provider of authority "sms", holding the
 * messages in an in-memory database. content://sms/inbox, /sent, /draft and /outbox are the boxes,
 * content://sms all of them; the columns are body, date (ms) and type (the box).
 */
public class SmsProvider extends ContentProvider {
	private static final List<String> BOXES = Arrays.asList(null, "inbox", "sent", "draft", "outbox");
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, body TEXT, date INTEGER, type INTEGER)");
		return true;
	}

	/** The type of the box the uri names, 0 for all boxes */
	private static String type(Uri uri) {
		int type = BOXES.indexOf(uri.getLastPathSegment());
		if (type < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return String.valueOf(type);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String type = type(uri);
		return db.query("sms", projection, "(type = ? OR ? = '0') AND (" + (selection == null ? "1" : selection) + ")",
				DatabaseUtils.appendSelectionArgs(new String[] {type, type}, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put("type", type(uri));
		return ContentUris.withAppendedId(uri, db.insert("sms", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
