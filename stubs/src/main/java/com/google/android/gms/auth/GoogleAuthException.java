package com.google.android.gms.auth;

/** Stand-in for Google Play services' GoogleAuthException: signing in to Google failed */
public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
