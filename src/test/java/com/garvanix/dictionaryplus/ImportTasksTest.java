/*
 * Robolectric tests that drive the three import tasks end to end through Start. Each test fills
 * the SMS provider, the Facebook class or the local IMAP server, then taps a control or runs a
 * task. It compares the string Start.shown builds, which is the words screen, a toast or a
 * notification. The tests cover import ranges that grow over time, silent runs, cancelling, errors
 * and which mail parts Gmail learns.
 */
package com.garvanix.dictionaryplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.facebook.android.Facebook;
import com.garvanix.dictionaryplus.importer.FacebookImportTask;
import com.garvanix.dictionaryplus.importer.GmailImportTask;
import com.garvanix.dictionaryplus.importer.SmsImportTask;
import com.garvanix.userdictionaryplusfree.R;
import com.google.gmail.ImapServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImportTasksTest {
	private final Context context = Start.context();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

	/** A word of its own for each number */
	private static String word(int i) {
		// Two base-26 letters follow "w": 0 gives "waa" and 27 gives "wbb". The results are
		// distinct and all letters for i below 676, so each one parses as exactly one word.
		return "w" + (char) ('a' + i / 26) + (char) ('a' + i % 26);
	}

	private FacebookImportTask facebookTask() {
		return new FacebookImportTask(context, new Facebook(), new WordStore(context), MainActivity.class, false);
	}

	@Test
	public void smsImportLearnsTheSentSmsThenOnlyNewerOnes() {
		Start.sentSms("Hello world");
		assertEquals("Words to import: Hello world", Start.tap(R.id.importSMS));
		// The first import saved its timestamp, so the same SMS is no longer newer and the box
		// yields no rows.
		assertEquals("Toast: No SMS found", Start.tap(R.id.importSMS));
	}

	@Test
	public void smsOutcomeIsNotifiedWhenTheAppIsNotVisible() {
		Start.sentSms("Hello world");
		// The app is not visible, so the outcome goes to a notification whose tap opens the words
		// screen.
		ImportHelper.setAppVisible(false);
		assertEquals("Notification: Import from SMS finished: Imported 2 words -> " + WordsToImport_Activity.class.getName(),
				Start.run(new SmsImportTask(context, new WordStore(context), MainActivity.class, false)));
	}

	@Test
	public void smsThatCannotBeReadIsReported() {
		// No provider is registered for "sms" here, so importSms gets no cursor or an exception
		// and returns -2.
		assertEquals("Toast: SMS can't be retrieved", Start.tap(R.id.importSMS));
	}

	@Test
	public void silentImportShowsNothingAndSavesTheTimestamp() {
		Start.sentSms("Hello world");
		assertEquals("", Start.run(new SmsImportTask(context, new WordStore(context), MainActivity.class, true)));
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(preferences.contains("smsSinceTimestamp"));
	}

	@Test
	public void silentImportsLeaveTheMainThreadPriority() {
		// The executor drops the background work, so only what execute does on the calling thread
		// is checked against the default priority.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		WordStore store = new WordStore(context);
		for (AsyncTask<Void, ?, ?> task : new AsyncTask[] {new SmsImportTask(context, store, MainActivity.class, true),
				new FacebookImportTask(context, new Facebook(), store, MainActivity.class, true), new GmailImportTask(context, Start.ACCOUNT, store, MainActivity.class, true)}) {
			task.execute();
			assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));
		}
	}

	@Test
	public void facebookImportLearnsTheNewest50PostsThenOnlyNewerOnes() {
		String[] posts = new String[60];
		for (int i = 0; i < posts.length; i++) {
			posts[i] = word(i);
		}
		Start.facebookPosts(posts);
		// Subtracting 3 drops "Words", "to" and "import:", so the 60 posts give 50 words. 98
		// equals getPercentage(49, 50), which is 4900 / 50.
		assertEquals(50, Start.tap(R.id.importFacebook).split(" ").length - 3);
		assertEquals(98, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		Facebook.addPost("older", 0);
		// "older" is dated 0 and "newer" an hour ahead, so only "newer" lies after the last
		// import.
		Facebook.addPost("newer", ImportHelper.getTimestamp(-1));
		String shown = Start.tap(R.id.importFacebook);
		assertTrue(shown.contains(" newer") && !shown.contains("older"));
	}

	@Test
	public void facebookNotificationOpensTheWordsOnlyWhenWordsWereLearned() {
		Start.facebookPosts("Hello world");
		ImportHelper.setAppVisible(false);
		assertEquals("Notification: Import from Facebook finished: New words learned: 2 -> " + WordsToImport_Activity.class.getName(), Start.run(facebookTask()));
		// The second run adds nothing because the store already holds both words, so the tap leads
		// to MainActivity instead.
		assertEquals("Notification: Import from Facebook finished: There are no new words to import -> " + MainActivity.class.getName(), Start.run(facebookTask()));
	}

	@Test
	public void facebookErrorsAreReported() {
		// Truncated JSON makes parsePosts return -1.
		assertEquals(-1, facebookTask().parsePosts("{\"posts\":"));
		Facebook.signIn(null);
		assertEquals("Toast: Error while downloading Facebook posts", Start.tap(R.id.importFacebook));
	}

	@Test
	public void cancellingTheFacebookDialogCancelsTheImport() {
		Start.facebookPosts("Hello world");
		List<Runnable> background = new ArrayList<Runnable>();
		// Background work is held back so the dialog can be cancelled before the task's work runs.
		// Running it afterwards and idling lets the cancelled task remove the notification and its
		// words.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		FacebookImportTask task = facebookTask();
		task.execute();
		assertNotNull(Start.notification());
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		background.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(Start.notification());
		assertEquals(0, new WordStore(context).getWords().getCount());
	}

	@Test
	public void gmailImportLearnsTheSentMail() throws Exception {
		ImapServer server = Start.gmail(Start.mail("Hello world", new Date()));
		assertEquals("Words to import: Hello world", Start.tap(R.id.importGmail));
		// One logout shows the IMAP store was closed after the import.
		assertEquals(1, server.logouts);
	}

	@Test
	public void firstGmailImportReadsTheNewest100Mails() throws Exception {
		List<MimeMessage> mail = new ArrayList<MimeMessage>();
		for (int i = 0; i < 101; i++) {
			mail.add(Start.mail(word(i), new Date()));
		}
		Start.gmail(mail.toArray(new MimeMessage[0]));
		String shown = Start.tap(R.id.importGmail);
		assertEquals(100, shown.split(" ").length - 3);
		// The mail made first, word(0), is the one left out.
		assertFalse(shown.contains(word(0)));
	}

	@Test
	public void laterGmailImportReadsTheMailSentSinceTheLastImportDay() throws Exception {
		// The saved state is a JSON list holding, for each account, the last Gmail import time,
		// here set to now. Mail dated 72 hours earlier falls before that day.
		preferences.edit().putString("userEmailDataStructureLabel",
				"[{\"userEmailLabel\":\"" + Start.ACCOUNT.name + "\",\"lastGmailTimestamp\":" + ImportHelper.getTimestamp(0) + "}]").commit();
		Start.gmail(Start.mail("before", new Date(ImportHelper.getTimestamp(72))), Start.mail("since", new Date()));
		assertEquals("Words to import: since", Start.tap(R.id.importGmail));
	}

	@Test
	public void gmailLearnsOnlyThePlainTextOfAMultipartMail() throws Exception {
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart plain = new MimeBodyPart();
		plain.setText("plain");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<b>html</b>", "text/html");
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.setText("attached");
		attachment.setDisposition(Part.ATTACHMENT);
		parts.addBodyPart(plain);
		parts.addBodyPart(html);
		parts.addBodyPart(attachment);
		MimeMessage message = Start.mail("", new Date());
		message.setContent(parts);
		Start.gmail(message);
		// Of plain text, HTML and a plain-text attachment, only the inline plain part is learned.
		assertEquals("Words to import: plain", Start.tap(R.id.importGmail));
	}

	@Test
	public void gmailReportsNoSentFolderAndNoToken() throws Exception {
		ImapServer server = Start.gmail(Start.mail("Hello", new Date()));
		// An empty flag means no folder is marked as the sent folder; the store is still logged
		// out once.
		server.sentFlag = "";
		assertEquals("Toast: Sent mail folder not found", Start.tap(R.id.importGmail));
		assertEquals(1, server.logouts);
		// Invalidating the token the server takes leaves the account without it, and the import
		// then reports an authorization failure.
		AccountManager.get(context).invalidateAuthToken("com.google", Start.TOKEN);
		assertEquals("Toast: Google account authorization failed", Start.tap(R.id.importGmail));
	}
}
