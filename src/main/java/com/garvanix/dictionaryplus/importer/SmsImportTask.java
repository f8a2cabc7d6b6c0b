/*
 * Imports words from the device's SMS on a background thread by passing the boxes chosen in the
 * 'smsBoxes' preference to ImportHelper.importSms, which returns a word count or a negative code.
 * A non-cancelable spinner and a notification are shown while it runs, and onPostExecute turns the
 * result into the words list, a toast or a notification. A non-negative result stores the
 * 'smsSinceTimestamp' preference.
 */
package com.garvanix.dictionaryplus.importer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.garvanix.dictionaryplus.WordsToImport_Activity;
import com.garvanix.dictionaryplus.ImportHelper;
import com.garvanix.dictionaryplus.WordStore;
import com.garvanix.userdictionaryplusfree.R;

public class SmsImportTask extends AsyncTask<Void, String, Integer> {
	private ProgressDialog progressDialog;
	private WordStore wordStore;
	private Context context;
	private Class<?> targetClass;
	private SharedPreferences preferences;
	private boolean silent;

	/**
	 * 
	 * @param targetClass  Class of the activity to be opened when import is finished
	 * @param silent   No Progress dialog and no notifications
	 */
	public SmsImportTask(Context context, WordStore wordStore, Class targetClass, boolean silent) {
		progressDialog = new ProgressDialog(context);
		this.context = context;
		this.targetClass = targetClass;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.wordStore = wordStore;
		this.silent = silent;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!silent) {
			progressDialog.setTitle(context.getString(R.string.import_));
			progressDialog.setMessage(context.getString(R.string.learningFromSMS));
			// No progress is published by this class, so the dialog stays an indeterminate
			// spinner, and it cannot be dismissed by the user.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			ImportHelper.updateNotification(context, context.getString(R.string.learningFromSMS), context.getString(R.string.learningFromSMS), targetClass, true);
			progressDialog.show();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (silent)
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// Falls back to "sent" when the preference has never been set.
		String smsBoxesSelected = preferences.getString("smsBoxes", "sent");
		return ImportHelper.importSms(context, smsBoxesSelected, wordStore);
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		boolean showNotification = false;
		int wordsCount = result;
		// Saved before the silent check, so silent runs also advance the stored time, including
		// runs with 0 words.
		if (result >= 0) {
			saveSmsTimestamp();
		}
		if (!silent) {
			progressDialog.dismiss();
			String msg = "";
			String title = context.getString(R.string.importFromSMSFinished);
			Class <?> nextActivity = null;
			if (ImportHelper.isAppVisible()) {
				// Visible app: a positive count opens the words list; otherwise -1 maps to the
				// noSMS text, -2 to cantRetrieveSMS and 0 to nothing new, shown as a toast after
				// the notification is removed.
				if (wordsCount > 0) {
					ImportHelper.showWordsToImport(context);
				} else {
					if (wordsCount == 0) {
						msg = context.getString(R.string.noNewWordsToImport);
					} else if (wordsCount == -1) {
						msg = context.getString(R.string.noSMS);
					} else if (wordsCount == -2) {
						msg = context.getString(R.string.cantRetrieveSMS);
					}
					ImportHelper.cancelNotification(context);
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				// Background: a positive count points the notification at the words list with the
				// word count and showNotification set; 0, -1 and -2 point it at targetClass.
				if (wordsCount > 0) {
					nextActivity = WordsToImport_Activity.class;
					msg = context.getString(R.string.imported) + " " + wordsCount + " " + context.getString(R.string.words);
					showNotification = true;
					saveSmsTimestamp();
				} else {
					if (wordsCount == 0) {
						nextActivity = targetClass;
						msg = context.getString(R.string.noNewWordsToImport);
						saveSmsTimestamp();
					} else if (wordsCount == -1) {
						nextActivity = targetClass;
						msg = context.getString(R.string.noSMS);
					} else if (wordsCount == -2) {
						nextActivity = targetClass;
						msg = context.getString(R.string.cantRetrieveSMS);
					} else {
						nextActivity = WordsToImport_Activity.class;
					}
				}
				ImportHelper.updateNotification(context, msg, title, nextActivity, showNotification);
			}
		}
	}

	/**
	 * Store timestamp of last import for future references
	 */
	private void saveSmsTimestamp() {
		// Stores the value from ImportHelper.getTimestamp(0); commit() writes synchronously, here
		// on the UI thread since onPostExecute calls it.
		preferences.edit().putLong("smsSinceTimestamp", ImportHelper.getTimestamp(0)).commit();
	}
}
