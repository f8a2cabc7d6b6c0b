package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Play services' sign-in, which can't be had here: the member the real
 * GoogleAccountCredential calls. The token is the one the device's AccountManager holds for the
 * Google account and scope.
 */
public final class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		// Only reads the cached token, where Play services fetches one when needed.
		String token = AccountManager.get(context).peekAuthToken(new Account(accountName, "com.google"), scope);
		if (token == null) {
			throw new GoogleAuthException("No token for " + accountName + " and " + scope);
		}
		return token;
	}
}
