/*
 * Pulls the user's recent posts through the Facebook Graph request API on a background thread,
 * splits each post's message into words and stores them in the WordStore, while a progress dialog
 * and a status notification show the share of posts done. doInBackground calls importPosts, which
 * builds the request and passes the raw JSON reply to parsePosts; the word count or a negative
 * code then reaches onPostExecute on the UI thread. importPosts returns -1 for a network error and
 * -2 for a missing session or a cancel during the request, and parsePosts returns -1 for a JSON
 * error. The 'facebookSinceTimestamp' preference links runs: a parse that reaches the last post
 * stores it, and the next request asks only for posts since then.
 */
package com.garvanix.dictionaryplus.importer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.garvanix.dictionaryplus.MainActivity;
import com.garvanix.dictionaryplus.WordsToImport_Activity;
import com.garvanix.dictionaryplus.WordParser;
import com.garvanix.dictionaryplus.ImportHelper;
import com.garvanix.dictionaryplus.WordStore;
import com.garvanix.userdictionaryplusfree.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookImportTask extends AsyncTask<Void, String, Integer> {
	private boolean active;
	private Context context;
	/**
	 * Gives the anonymous cancel listener a handle for checking this task's cancelled state.
	 */
	private AsyncTask<?, ?, ?>selfTask = this;
	private ProgressDialog progressDialog;
	private WordStore wordStore;
	private Facebook facebook;
	private Class<?> targetClass;
	private SharedPreferences preferences;
	/**
	 * When true, onPreExecute, onProgressUpdate and onPostExecute skip all dialog, notification
	 * and toast work, and doInBackground lowers the worker thread's priority.
	 */
	private boolean silent;

	/**
	 *
	 * @param targetClass  Class of the activity to be opened when import is finished
	 * @param silent   No Progress dialog and no notifications
	 */
	public FacebookImportTask(Context context, Facebook facebook, WordStore wordStore, Class targetClass, boolean silent) {
		this.context = context;
		this.progressDialog = new ProgressDialog(context);
		this.targetClass = targetClass;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.wordStore = wordStore;
		this.silent = silent;
		this.facebook = facebook;
		active = true;
	}


	@Override
	protected void onPreExecute() {
		if (!silent) {
			String notificationText = context.getString(R.string.learningFromFacebook) + " 0%";
			ImportHelper.updateNotification(context, notificationText, notificationText, targetClass, true);

			progressDialog.setTitle(context.getString(R.string.learningFromFacebook));
			// A back press cancels through the listener set below, while taps outside the dialog
			// are ignored.
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// cancel(true) also interrupts the worker; parsePosts checks isCancelled() before each
			// post and stops there.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (selfTask != null && !selfTask.isCancelled()) {
						// Cancel the task unless it's already cancelled
						FacebookImportTask.this.cancel(true);
					}
				}
			});
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (!silent) {
			String notificationText = context.getString(R.string.import_) + " " + values[0] + "%";
			// values[0] is the percentage string from ImportHelper.getPercentage; it must parse as
			// an int, and the dialog's default range is 0 to 100.
			progressDialog.setProgress(Integer.parseInt(values[0]));
			ImportHelper.updateNotification(context, notificationText, null, targetClass, true);
		}
		super.onProgressUpdate(values);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCancelled(Integer result) {
		// From Honeycomb on, the framework calls this overload; below that, the branch delegates
		// to the no-argument overload, so the notification is cleared either way.
		if (ImportHelper.isHoneycombOrLater()) {
			ImportHelper.cancelNotification(context);
			super.onCancelled(result);
		} else {
			onCancelled();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		ImportHelper.cancelNotification(context);
	}

	/**
	 * Retrieve Facebook posts
	 * @return The number of words imported
	 */
	public int importPosts() {
		int wordsCount;
		// Without a session nothing is requested and -2 is returned.
		if (facebook.getSession() != null) {
			Bundle parameters =  new Bundle();
			String fields;
			if (preferences.contains("facebookSinceTimestamp")) {
				// If this isn't the first import, retrieve posts starting from the last import timestamp
				long sinceTimeStamp = preferences.getLong("facebookSinceTimestamp", ImportHelper.getTimestamp(24));
				// Example: with a stored value and a posts limit of 25 the field becomes
				// posts.fields(message).since(<stored>).limit(25). The getLong default is not
				// reached, because contains() was checked first.
				fields = "posts.fields(message).since(" + sinceTimeStamp + ").limit(" + MainActivity.getFacebookPostsLimit() + ")";
			} else {
				// Otherwise, retrieve the latest posts
				fields = "posts.fields(message).limit(" + MainActivity.getFacebookPostsLimit() + ")";
			}
			parameters.putString("fields", fields);
			try {
				String result = facebook.request("me", parameters, "GET");
				// A cancel during the network request skips parsing and yields -2.
				if (!isCancelled()) {
					wordsCount = parsePosts(result);
				} else {
					wordsCount = -2;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			parameters.clear();
		} else {
			Log.d("UserDictionaryPlus", "Session == null");
			wordsCount = -2;
		}
		return wordsCount;
	}

	public int parsePosts(String result) {
		int wordsCount = 0;
		if (result != null) {
			try {
				JSONObject jObj = new JSONObject(result);
				JSONArray jArray = null;
				// A reply without posts.data gives a zero-length loop and a count of 0, and the
				// stored since value is left unchanged.
				if (jObj.has("posts") && jObj.getJSONObject("posts").has("data")) {
					jArray = jObj.getJSONObject("posts").getJSONArray("data");
				}

				int length = (jArray != null)?jArray.length():0;
				for (int i = 0; i < length; i++) {
					// Breaking here also skips the timestamp write below, so the next run asks
					// again from the older since value.
					if (isCancelled()) {
						wordStore.onImportCancelled();
						break;
					}
					JSONObject post = jArray.getJSONObject(i);
					String msg;
					// Posts without a message add no words but still advance the progress.
					if (post.has("message")) {
						msg = post.getString("message");
						String lang = ImportHelper.detectLanguage(msg);
						ArrayList<ContentValues> words = WordParser.parseWords(msg, lang, null, context);
						if (words.size() > 0) {
							int wordsAdded = wordStore.insertWords(words.toArray(new ContentValues[words.size()]));
							wordsCount += wordsAdded;
						}
					}
					publishProgress(ImportHelper.getPercentage(i, length));
					// Writing only after the last post means a partial run keeps the previous
					// since value; commit() writes synchronously on the worker thread.
					if (i == length -1) {
						// Keep track of last import timestamp
						preferences.edit().putLong("facebookSinceTimestamp", ImportHelper.getTimestamp(0)).commit();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error returns -1 and drops the running count, though words already
				// inserted stay in the store.
				wordsCount = -1;
			}
		}
		return wordsCount;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (silent)
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		try {
			// The permissions reply is discarded and an IOException here is only logged, so the
			// import goes on regardless.
			facebook.request("/me/permissions");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return importPosts();
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (!silent) {
			progressDialog.dismiss();
			Class<?> nextActivity = null;
			String title = "";
			String msg = "";
			boolean showNotification = false;
			// Visible app: a positive count opens the words list; 0 toasts that nothing is new,
			// any negative toasts the download error, and the notification is removed.
			if (ImportHelper.isAppVisible()) {
				if (result > 0) {
					ImportHelper.showWordsToImport(context);
				} else {
					if (result == 0) {
						msg = context.getString(R.string.noNewWordsToImport);
					} else {
						msg = context.getString(R.string.errorOnDownloadingFbStatuses);
					}
					ImportHelper.cancelNotification(context);
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				// In the background the words list is the default target; -1 and 0 point the
				// notification at targetClass instead, and only a positive count sets
				// showNotification, e.g. 12 gives the newWordsLearned text followed by " 12".
				nextActivity = WordsToImport_Activity.class;
				if (result == -1) {
					msg = context.getString(R.string.errorOnDownloadingFbStatuses);
					title = context.getString(R.string.errorOnDownloadingFbStatuses);
					nextActivity = targetClass;
				} else if(result > 0) {
					msg = context.getString(R.string.newWordsLearned) + " " + result;
					title = context.getString(R.string.importFromFacebookFinished);
					showNotification = true;
				} else if (result == 0) {
					nextActivity = targetClass;
					msg = context.getString(R.string.noNewWordsToImport);
					title = context.getString(R.string.importFromFacebookFinished);
				} else {
					// No session or import cancelled: just remove the notification
					ImportHelper.cancelNotification(context);
					return;
				}
				ImportHelper.updateNotification(context, msg, title, nextActivity, showNotification);
			}
		}
	}
}
