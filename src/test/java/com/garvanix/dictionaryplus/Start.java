/*
 * Harness shared by the tests and usable from the command line. main passes its arguments through
 * a system property to the JUnit run of start. start loads a file's lines into the SMS provider,
 * the Facebook class or a local IMAP server, then taps the matching control. The other helpers
 * prepare each source, tap or run drives an import to its end on the calling thread, and shown
 * reports what the app displays.
 */
package com.garvanix.dictionaryplus;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListAdapter;

import com.android.providers.telephony.SmsProvider;
import com.facebook.android.Facebook;
import com.garvanix.userdictionaryplusfree.R;
import com.google.gmail.ImapServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches MainActivity under Robolectric, hands each line of FILE to the job's
 * stand-in as one message (a sent SMS, a post of the signed-in Facebook user, a sent mail of the
 * device's Google account), taps the job's control, lets the import finish and prints what the app
 * shows. Usage: Start sms|facebook|gmail FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	static final Account ACCOUNT = new Account("user@gmail.com", "com.google");
	/**
	 * Given both to the account manager and to ImapServer, so the Gmail import signs in only while
	 * the account still holds this token.
	 */
	static final String TOKEN = "ya29.token";

	public static void main(String[] args) {
		// JUnitCore runs the class without arguments, so they are passed joined by newlines in a
		// system property.
		System.setProperty("start.args", String.join("\n", args));
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 1 when any test failed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		String[] args = System.getProperty("start.args").split("\n");
		// args[0] names the source and args[1] the file; any source other than sms or facebook is
		// treated as gmail.
		String[] lines = Files.readAllLines(Paths.get(args[1])).toArray(new String[0]);
		int control = R.id.importSMS;
		if (args[0].equals("sms")) {
			sentSms(lines);
		} else if (args[0].equals("facebook")) {
			facebookPosts(lines);
			control = R.id.importFacebook;
		} else {
			MimeMessage[] mail = new MimeMessage[lines.length];
			for (int i = 0; i < lines.length; i++) {
				mail[i] = mail(lines[i], new Date());
			}
			gmail(mail);
			control = R.id.importGmail;
		}
		System.out.println(tap(control));
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** The SMS store holds the given sent messages */
	static void sentSms(String... bodies) {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		for (String body : bodies) {
			ContentValues values = new ContentValues();
			values.put("body", body);
			// Dated now, so each message is newer than the default since-timestamp of 0.
			values.put("date", System.currentTimeMillis());
			context().getContentResolver().insert(Uri.parse("content://sms/sent"), values);
		}
	}

	/** A user is signed in to Facebook with the given posts */
	static void facebookPosts(String... messages) {
		Facebook.signIn("user");
		for (String message : messages) {
			Facebook.addPost(message, System.currentTimeMillis());
		}
	}

	static MimeMessage mail(String text, Date sent) throws Exception {
		MimeMessage message = new MimeMessage((javax.mail.Session) null);
		message.setText(text, "UTF-8");
		message.setSentDate(sent);
		return message;
	}

	/** The device has a Google account whose token the Gmail stand-in takes, and which sent the given mail */
	static ImapServer gmail(MimeMessage... sentMail) throws Exception {
		shadowOf(AccountManager.get(context())).addAccount(ACCOUNT);
		AccountManager.get(context()).setAuthToken(ACCOUNT, "oauth2: https://mail.google.com/", TOKEN);
		ImapServer server = new ImapServer(TOKEN, Arrays.asList(sentMail));
		// AuthMail.getStore takes these in place of its Gmail defaults, so the import connects to
		// this local server without SSL.
		System.setProperty("mail.imap.host", "127.0.0.1");
		System.setProperty("mail.imap.port", String.valueOf(server.getPort()));
		System.setProperty("mail.imap.ssl.enable", "false");
		return server;
	}

	/** Opens the app, taps the control, lets the import finish and tells what the app shows */
	static String tap(int control) {
		// Runnable::run makes background work run at once on the calling thread; idling the main
		// looper then delivers what that work posted, such as the result and toasts.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// setup creates, starts and resumes the screen, so the app counts as visible and the
		// outcome appears as a screen or a toast rather than a notification.
		Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(control).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shown();
	}

	/** Runs the import task to its end and tells what the app shows */
	static String run(AsyncTask<Void, ?, ?> task) {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		task.execute();
		shadowOf(Looper.getMainLooper()).idle();
		return shown();
	}

	/**
	 * The words screen's list when it was opened, else the toast, else the import notification
	 * and the screen tapping it opens
	 */
	static String shown() {
		// Removes the next started activity's intent from Robolectric's queue; only the words
		// screen is reported this way.
		Intent started = shadowOf((Application) context()).getNextStartedActivity();
		if (started != null && started.getComponent().getClassName().equals(WordsToImport_Activity.class.getName())) {
			ListAdapter list = Robolectric.buildActivity(WordsToImport_Activity.class, started).setup().get().getListAdapter();
			StringBuilder words = new StringBuilder("Words to import:");
			for (int i = 0; i < list.getCount(); i++) {
				// Column 1 is the word, since getWords selects _id and then word.
				words.append(' ').append(((Cursor) list.getItem(i)).getString(1));
			}
			return words.toString();
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			return "Toast: " + ShadowToast.getTextOfLatestToast();
		}
		Notification notification = notification();
		// Reports the title, the text and the class the content intent would open.
		return notification == null ? "" : "Notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": "
				+ notification.extras.get(Notification.EXTRA_TEXT) + " -> " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	/** The import notification, null when none is shown */
	static Notification notification() {
		List<Notification> notifications = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The app posts under one id, so at most one notification is shown.
		return notifications.isEmpty() ? null : notifications.get(0);
	}
}
