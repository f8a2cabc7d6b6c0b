/*
 * Holds the static state the import tasks share: one notification whose title is kept between
 * updates, a visibility flag the screens set on resume and pause, and a language detector built on
 * first use. importSms queries the SMS provider for one box since a stored timestamp, runs each
 * body through detectLanguage and WordParser.parseWords, and stores the words with
 * WordStore.insertWords. beginImport and endImport set and clear the store's mark, and
 * WordStore.onImportCancelled deletes the rows added after that mark.
 */
package com.garvanix.dictionaryplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.garvanix.userdictionaryplusfree.R;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;

/**
 * What the import tasks share: the import notification, whether the app is visible, timestamps,
 * the SMS import and the steps that turn text into words.
 */
public class ImportHelper {
	/**
	 * One fixed id, so each update replaces the single import notification instead of adding
	 * another.
	 */
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "import";
	private static boolean appVisible;
	/**
	 * Kept across calls so that an update passing a null title reuses the last one; null until a
	 * title is first given.
	 */
	private static String notificationTitle;
	private static LanguageDetector languageDetector;

	/**
	 * Shows the import notification, or updates the one shown
	 * @param title  null keeps the title shown
	 * @param targetClass  Class of the activity opened by tapping the notification
	 * @param alert  Whether this update alerts the user
	 */
	public static void updateNotification(Context context, String text, String title, Class<?> targetClass, boolean alert) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not add a second one, so calling
			// this on every update is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.import_), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		if (title != null) {
			notificationTitle = title;
		}
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, targetClass), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(notificationTitle).setContentText(text)
				.setContentIntent(intent).setAutoCancel(true).setOnlyAlertOnce(!alert);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancelNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/** True while one of the app's screens is resumed */
	public static boolean isAppVisible() {
		return appVisible;
	}

	/** Called by the app's screens when they resume (true) and pause (false) */
	public static void setAppVisible(boolean visible) {
		// Android pauses the screen being left before the next one resumes, so moving between the
		// app's screens ends with true.
		appVisible = visible;
	}

	/** Opens the words to import and removes the import notification */
	public static void showWordsToImport(Context context) {
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the screen.
		context.startActivity(new Intent(context, WordsToImport_Activity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		cancelNotification(context);
	}

	/** @return The time the given number of hours ago, in ms */
	public static long getTimestamp(int hoursAgo) {
		// The int is widened by the long constant, so large hour counts don't overflow.
		// getTimestamp(72) is 259,200,000 ms before now, and a negative count gives a future time.
		return System.currentTimeMillis() - hoursAgo * DateUtils.HOUR_IN_MILLIS;
	}

	/**
	 * Learns the words of the SMS in the given box ("sent", "inbox", ...): all of them on a first
	 * import, later only those newer than the last SMS import.
	 * @return The number of words added, -1 when there is no SMS, -2 when SMS cannot be read
	 */
	public static int importSms(Context context, String box, WordStore wordStore) {
		// This is 0 until an SMS import has saved a timestamp, so every message then matches; this
		// method only reads the value.
		String since = String.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getLong("smsSinceTimestamp", 0));
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(Uri.parse("content://sms/" + box), new String[] {"body"}, "date > ?", new String[] {since}, null);
		} catch (RuntimeException e) {
			// No permission, or no such box
			e.printStackTrace();
			return -2;
		}
		if (cursor == null) {
			return -2;
		}
		// Returns -1 only when no SMS matched at all; messages that yield no new words give 0.
		int wordsCount = cursor.getCount() == 0 ? -1 : 0;
		while (cursor.moveToNext()) {
			String text = cursor.getString(0);
			// Each body is detected separately, so messages in different languages get their own
			// LOCALE.
			wordsCount += wordStore.insertWords(WordParser.parseWords(text, detectLanguage(text), null, context).toArray(new ContentValues[0]));
		}
		cursor.close();
		return wordsCount;
	}

	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** @return The language code of the text, or null when it is unknown */
	public static synchronized String detectLanguage(String text) {
		// The detector is built once, under the lock, so two import threads can't build it
		// together. If reading the built-in profiles fails, the field stays null and the next call
		// tries again.
		if (languageDetector == null) {
			try {
				languageDetector = LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		Optional<LdLocale> language = languageDetector.detect(CommonTextObjectFactories.forDetectingShortCleanText().forText(text));
		return language.isPresent() ? language.get().getLanguage() : null;
	}

	/** @return The integer percentage of done in total, as text */
	public static String getPercentage(int done, int total) {
		// Integer division rounds down, so 2 of 3 gives "66"; total must not be 0, because that
		// throws ArithmeticException.
		return String.valueOf(done * 100 / total);
	}

	/** Begins an import in the store: a cancel removes the words added from here on */
	public static void beginImport(WordStore wordStore) {
		// lastId gives 0 for an empty table, so a later cancel then removes every word.
		wordStore.importStart = wordStore.lastId();
	}

	/** Ends the import begun in the store: its words stay */
	public static void endImport(WordStore wordStore) {
		wordStore.importStart = -1;
	}

	/** Drops the quoted reply lines, those starting with '>' */
	public static String cleanText(String text) {
		// (?m) makes ^ and $ match at each line, and \n? also removes the line break, so "Yes\n>
		// Hi\nok\n" becomes "Yes\nok\n".
		return text.replaceAll("(?m)^>.*$\\n?", "");
	}
}
