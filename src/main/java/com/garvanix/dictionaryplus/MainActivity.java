/*
 * Start screen whose three tap handlers each build a new WordStore and run one import task.
 * onResume and onPause keep ImportHelper's visibility flag current, so an import can tell whether
 * the app is on screen.
 */
package com.garvanix.dictionaryplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.garvanix.dictionaryplus.importer.FacebookImportTask;
import com.garvanix.dictionaryplus.importer.GmailImportTask;
import com.garvanix.dictionaryplus.importer.SmsImportTask;
import com.garvanix.userdictionaryplusfree.R;

/** The start screen: one control per import */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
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

	public void importSms(View view) {
		// A new WordStore begins its own import when it is created, so a cancel removes only this
		// run's words. The false argument marks a run that is not silent, unlike the silent runs
		// in the tests.
		new SmsImportTask(this, new WordStore(this), MainActivity.class, false).execute();
	}

	public void importFacebook(View view) {
		new FacebookImportTask(this, new Facebook(), new WordStore(this), MainActivity.class, false).execute();
	}

	/** Imports from the device's first Google account */
	public void importGmail(View view) {
		// Only the first Google account is used; with none, a toast reports it and no task starts.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length == 0) {
			Toast.makeText(this, R.string.error_google_auth, Toast.LENGTH_LONG).show();
		} else {
			new GmailImportTask(this, accounts[0], new WordStore(this), MainActivity.class, false).execute();
		}
	}

	/** The most posts read in one Facebook import */
	public static int getFacebookPostsLimit() {
		return 50;
	}

	/** The most sent mails read on a first Gmail import */
	public static int getMaxMailsToImport() {
		return 100;
	}
}
