/*
 * Opens a signed-in IMAP store. getStore fills JavaMail properties with Gmail defaults over SSL
 * and XOAUTH2, lets the three server system properties replace them, builds a session writing its
 * debug output to the caller's stream, and connects with the address and the access token.
 */
package com.garvanix.dictionaryplus;

import com.sun.mail.imap.IMAPStore;

import java.io.PrintStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;

/** Mail access with OAuth2 */
public class AuthMail {
	/** Signs in to Gmail's IMAP server with an OAuth2 access token, through SASL XOAUTH2 */
	public static class OAuth2Authenticator {
		/**
		 * Connects to imap.gmail.com, port 993, over SSL. The system properties mail.imap.host,
		 * mail.imap.port and mail.imap.ssl.enable point it at another server.
		 * @param debugOut  Receives the session's protocol transcript when debug is set
		 */
		public IMAPStore getStore(String email, String token, PrintStream debugOut, boolean debug) throws MessagingException {
			Properties props = new Properties();
			props.put("mail.imap.host", "imap.gmail.com");
			props.put("mail.imap.port", "993");
			props.put("mail.imap.ssl.enable", "true");
			props.put("mail.imap.auth.mechanisms", "XOAUTH2");
			// Every connection tags its commands A0, A1, ...: the transcript is read by tag
			props.put("mail.imap.reusetagprefix", "true");
			// Only these three can be replaced, each from its system property when that is set, so
			// the store can also reach a local plain-text server.
			for (String name : new String[] {"mail.imap.host", "mail.imap.port", "mail.imap.ssl.enable"}) {
				if (System.getProperty(name) != null) {
					props.put(name, System.getProperty(name));
				}
			}
			Session session = Session.getInstance(props);
			session.setDebugOut(debugOut);
			session.setDebug(debug);
			IMAPStore store = (IMAPStore) session.getStore("imap");
			// With XOAUTH2 as the only mechanism, the password argument carries the access token.
			store.connect(email, token);
			return store;
		}
	}
}
