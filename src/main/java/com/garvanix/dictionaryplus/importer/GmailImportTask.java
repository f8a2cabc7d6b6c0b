/*
 * Reads the user's sent Gmail messages over IMAP with an OAuth2 token on a background thread,
 * extracts plain text from each, detects its language, parses it into words and stores them in the
 * WordStore. doInBackground first obtains the token for the chosen account, then fetchSentMessages
 * finds the sent folder, selects messages since the last import or the newest few on a first run,
 * and inserts words while publishing percentage progress. The per-account last-import time lives
 * as a JSON array in the 'userEmailDataStructureLabel' preference; getLastTimestamp reads it
 * before fetching and updateLabelTimestamp writes it after a non-negative result. onPostExecute
 * maps the count or the codes -1 to -4 to a toast or a notification.
 */
package com.garvanix.dictionaryplus.importer;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.garvanix.dictionaryplus.AuthMail.OAuth2Authenticator;
import com.garvanix.dictionaryplus.MainActivity;
import com.garvanix.dictionaryplus.WordsToImport_Activity;
import com.garvanix.dictionaryplus.WordParser;
import com.garvanix.dictionaryplus.ImportHelper;
import com.garvanix.dictionaryplus.WordStore;
import com.garvanix.userdictionaryplusfree.R;
import com.sun.mail.imap.IMAPStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.SearchTerm;
import javax.mail.search.SentDateTerm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GmailImportTask extends AsyncTask<Void, String, Integer> {
	private Context context;
	private AsyncTask<?, ?, ?>selfTask = this;
	private Account account;
	private ProgressDialog progressDialog;
	private WordStore wordStore;
	private Class<?> targetClass;
	private SharedPreferences preferences;
	private boolean silent;
	/**
	 * Set in doInBackground before fetchSentMessages runs, which depends on that order to open the
	 * store.
	 */
	private String authToken;

	/**
	 * 
	 * @param targetClass  Class of the activity to be opened when import is finished
	 * @param silent No Progress dialog and no notifications
	 */
	public GmailImportTask(Context context, Account account, WordStore wordStore, Class targetClass, boolean silent) {
		this.context = context;
		this.account = account;
		this.progressDialog = new ProgressDialog(context);
		this.targetClass = targetClass;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.wordStore = wordStore;
		this.silent = silent;
	}


	@Override
	protected void onPreExecute() {
		if (!silent) {
			String notificationText = context.getString(R.string.learningFromGmail) + " 0%";
			ImportHelper.updateNotification(context, notificationText, notificationText, targetClass, true);

			progressDialog.setTitle(context.getString(R.string.learningFromGmail));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (selfTask != null && !selfTask.isCancelled()) {
						// Cancel the task unless it's already cancelled
						GmailImportTask.this.cancel(true);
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
			String notificationText = context.getString(R.string.learningFromGmail) + " " + values[0] + "%";
			progressDialog.setProgress(Integer.parseInt(values[0]));
			ImportHelper.updateNotification(context, notificationText, null, targetClass, true);
		}
		super.onProgressUpdate(values);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCancelled(Integer result) {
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

	@Override
	protected Integer doInBackground(Void... params) {
		if (silent)
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		// Retrieve the auth token and store it in this.authToken
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://mail.google.com/"));
		// Only the name of the passed account is used; it is rebuilt with the Google account type.
		credential.setSelectedAccount(new Account(account.name, "com.google"));
		try {
			// An IOException maps to -1, shown as the mail download error; a GoogleAuthException
			// maps to -4, shown as the Google auth error.
			authToken = credential.getToken();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} catch (GoogleAuthException e) {
			e.printStackTrace();
			return -4;
		}
		return fetchSentMessages();
	}

	@SuppressWarnings("deprecation")
	private int fetchSentMessages() {
		Folder[] mailboxes = null;
		String folderStart = "";
		// baos collects what is written to print while the store is opened and folders are listed;
		// the sent-folder search below reads the LIST reply lines from it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream print = new PrintStream(baos);
		IMAPStore store = null;
		try {
			try {
				store = new OAuth2Authenticator().getStore(account.name, authToken, print, true);
				// Folders are listed under [Gmail] first; folderStart keeps the prefix that worked
				// so the full folder name can be built later.
				mailboxes = store.getFolder("[Gmail]").list();
				folderStart = "[Gmail]/";
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the first root failed or had no children, [Google Mail] is tried; if getStore
			// itself threw, store is still null and the resulting exception is returned as -1.
			if (mailboxes == null || mailboxes.length == 0) {
				try {
					mailboxes = store.getFolder("[Google Mail]").list();
					folderStart = "[Google Mail]/";
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
			String log = baos.toString();
			// Parsing starts at the LIST command in the trace; the loop skips that line and counts
			// each '* LIST (' reply until one carries the \Sent attribute. The count indexes
			// mailboxes, so this relies on list() returning folders in the same order as the reply
			// lines. Example: replies for Drafts, Important, then Sent give index 2.
			log = log.substring(log.indexOf("A4 LIST"));
			String[] ls = log.split("\\n");
			boolean foundSent = false;
			int index = 0;
			for (int i = 1; i < ls.length; i++) {
				String line = ls[i];
				if (line.startsWith("* LIST (")) {
					if (line.contains("\\Sent")) {
						foundSent = true;
						break;
					}
					index++;
				}
			}
			if (!foundSent)
				return -3; // errorSentFolderNotFound
			// The full name is the root prefix plus the child name found at the counted index.
			Folder folder = store.getFolder(folderStart + mailboxes[index].getName());
			// Read-only access is enough for search, fetch and getContent.
			folder.open(Folder.READ_ONLY);

			// Get timestamp of last import and search messages by sent date against it
			long lastTimestamp = getLastTimestamp(account.name);
			Message[] messages;
			// With a stored time, the search keeps messages whose sent date is on or after it.
			if (lastTimestamp != -1) {
				Date d = new Date(lastTimestamp);
				SearchTerm st = new SentDateTerm(ComparisonTerm.GE, d);
				messages = folder.search(st);
			} else {
				int fetchMax = folder.getMessageCount();
				// -2 comes only from a first import of an empty folder; a later run that finds no
				// messages returns 0.
				if (fetchMax == 0)
					return -2;
				// On a first import only the newest messages are read. With 50 messages the range
				// is 1 to 50. With 500 messages and a cap of 100 the range is 401 to 500.
				int fetchCount = (fetchMax > MainActivity.getMaxMailsToImport())?(MainActivity.getMaxMailsToImport()):fetchMax;
				int start = fetchMax - fetchCount;
				// Message numbers start at 1
				messages = folder.getMessages(start + 1, fetchMax);
			}

			FetchProfile fp = new FetchProfile();
			// Requests the text of all selected messages in one fetch before the loop reads each
			// body.
			fp.add("rfc822.text");
			folder.fetch(messages, fp);

			Message msg;
			Object content;
			String contentString;
			Multipart mp;
			BodyPart bp;
			int msgCount = messages.length;
			int wordsCount = 0;
			ArrayList<ContentValues> words;
			// beginImport and endImport bracket the inserts; a cancel breaks the loop and still
			// reaches endImport.
			ImportHelper.beginImport(wordStore);
			for (int i = 0; i < msgCount; i++) {
				if (isCancelled()) {
					wordStore.onImportCancelled();
					break;
				}
				// The array is walked from its end, so the highest message number is read first,
				// while progress counts up from 0.
				msg = messages[msgCount - 1 - i];
				content = msg.getContent();
				contentString = "";
				if (content instanceof String) {
					contentString = (String) content;
				} else if (content instanceof Multipart) {
					mp = (Multipart) content;
					// When several parts qualify, the last text/plain one wins; a multipart with
					// none leaves an empty string, which is still cleaned and parsed.
					for (int j = 0; j < mp.getCount(); j++) {
						bp = mp.getBodyPart(j);
						if (bp instanceof MimeBodyPart) {
							MimeBodyPart mbp = (MimeBodyPart) bp;
							if (!Part.ATTACHMENT.equalsIgnoreCase(mbp.getDisposition()) && mbp.isMimeType("text/plain")) {
								// Consider only text/plain messages
								contentString = (String) mbp.getContent();
							}
						}
					}
				}
				// Cleaning comes first, so language detection and word parsing both see the same
				// text.
				String cleanedMessage = ImportHelper.cleanText(contentString);
				String lang = ImportHelper.detectLanguage(cleanedMessage);
				words = WordParser.parseWords(cleanedMessage, lang, null, context);
				if (words.size() > 0) {
					int wordsAdded = wordStore.insertWords(words.toArray(new ContentValues[words.size()]));
					wordsCount += wordsAdded;
				}
				// The percentage string is what onProgressUpdate parses into the dialog.
				publishProgress(ImportHelper.getPercentage(i, msgCount));
			}
			ImportHelper.endImport(wordStore);
			return wordsCount;
		} catch (MessagingException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				// Closing the store also closes the folder opened on it.
				if (store != null)
					store.close();
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {	
		// The stored time advances on any non-negative result, including 0 words, and this also
		// runs in silent mode.
		if (result >= 0) {
			updateLabelTimestamp();
		}
		progressDialog.dismiss();
		if (!silent) {
			Class<?> nextActivity = null;
			String title = "";
			String msg = "";
			boolean showNotification = false;
			// Visible app: a positive count opens the words list; otherwise the toast text is
			// chosen per code (-3 no sent folder, -2 no sent mail, -1 download error, -4 auth
			// error, anything else nothing new).
			if (ImportHelper.isAppVisible()) {
				if (result > 0) {
					ImportHelper.showWordsToImport(context);
				} else {
					if (result == -3) {
						msg = context.getString(R.string.sentFolderNotFound);
					} else if (result == -2) {
						msg = context.getString(R.string.noSentMails);
					} else if (result == -1) {
						msg = context.getString(R.string.errorOnDownloadingMails);
					} else if (result == -4) {
						msg = context.getString(R.string.error_google_auth);
					} else {
						msg = context.getString(R.string.noNewWordsToImport);
					}
					ImportHelper.cancelNotification(context);
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				// In the background every non-positive code points the notification at targetClass
				// without showNotification; only a positive count targets the words list with
				// showNotification set.
				nextActivity = targetClass;
				if (result == -3) {
					title = context.getString(R.string.sentFolderNotFound);
					nextActivity = targetClass;
					msg = title;
				} else if (result == -2) {
					title = context.getString(R.string.noSentMails);
					nextActivity = targetClass;
					msg = title;
				} else if (result == -1) {
					title = context.getString(R.string.errorOnDownloadingMails);
					nextActivity = targetClass;
					msg = title;
				} else if (result == -4) {
					title = context.getString(R.string.error_google_auth);
					nextActivity = targetClass;
					msg = title;
				} else if (result > 0) {
					msg = context.getString(R.string.newWordsLearned) + " " + result;
					title = context.getString(R.string.importFromGmailFinished);
					nextActivity = WordsToImport_Activity.class;
					showNotification = true;
				} else if (result == 0) {
					msg = context.getString(R.string.noNewWordsToImport);
					title = context.getString(R.string.importFromGmailFinished);
				}
				ImportHelper.updateNotification(context, msg, title, nextActivity, showNotification);
			}
		}
		super.onPostExecute(result);
	}

	/**
	 * Store timestamp of last import for future references
	 */
	private void updateLabelTimestamp() {
		// Each entry pairs an account name with its last import time; the matching entry is
		// updated in place, otherwise a new one is appended.
		JSONArray labelsContainer = null;
		try {
			boolean found = false;
			if (preferences.contains("userEmailDataStructureLabel")) {
				labelsContainer = new JSONArray(preferences.getString("userEmailDataStructureLabel", null));
			} else {
				labelsContainer = new JSONArray();
			}
			if (labelsContainer != null) {
				for (int i = 0; i < labelsContainer.length(); i++) {
					JSONObject label = (JSONObject) labelsContainer.get(i);
					if (label.getString("userEmailLabel").equals(account.name)) {
						found = true;
						label.put("userEmailLabel", account.name);
						label.put("lastGmailTimestamp", ImportHelper.getTimestamp(0));
						break;
					}
				}
				if (!found) {
					JSONObject label = new JSONObject();
					label.put("userEmailLabel", account.name);
					label.put("lastGmailTimestamp", ImportHelper.getTimestamp(0));
					labelsContainer.put(label);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// apply() writes asynchronously, unlike the commit() calls in the other import tasks.
		preferences.edit().putString("userEmailDataStructureLabel", labelsContainer.toString()).apply();
	}

	/**
	 * Retrieve timestamp of last import for the given account, or -1 if there is none
	 */
	private long getLastTimestamp(String account) {
		// A missing preference, no matching account or a parse error all give -1, which sends
		// fetchSentMessages down the first-import branch.
		if (preferences.contains("userEmailDataStructureLabel")) {
			JSONArray labelsContainer = null;
			try {
				labelsContainer = new JSONArray(preferences.getString("userEmailDataStructureLabel", null));
				for (int i = 0; i < labelsContainer.length(); i++) {
					JSONObject label = (JSONObject)labelsContainer.get(i);
					if (label.getString("userEmailLabel").equals(account))
						return label.getLong("lastGmailTimestamp");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return -1;
			}
		}
		return -1;
	}
}
