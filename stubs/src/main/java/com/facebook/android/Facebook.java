package com.facebook.android;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Facebook object and the Graph service behind it, neither of which
 * can be had here. It holds the signed-in user's posts, and answers the Graph requests the app
 * makes from them: "me" with fields posts.fields(message)[.since(T)].limit(N), the posts newer
 * than T (same unit as the post times), newest first, at most N; and "/me/permissions". With
 * nobody signed in there is no session.
 */
public class Facebook {
	private static String user;
	/** {message, time} of the signed-in user's posts */
	private static final List<Object[]> posts = new ArrayList<Object[]>();
	private static final Pattern POSTS_FIELDS = Pattern.compile("posts\\.fields\\(message\\)(?:\\.since\\((\\d+)\\))?\\.limit\\((\\d+)\\)");

	/** Signs the user in with no posts; null signs out */
	public static void signIn(String userName) {
		user = userName;
		posts.clear();
	}

	/** Adds a post of the signed-in user; a null message is a post without text */
	public static void addPost(String message, long time) {
		posts.add(new Object[] {message, time});
	}

	/** The signed-in user's session, null when nobody is signed in */
	public Object getSession() {
		// Returns the signed-in user name, where the SDK's getSession returns a Session object.
		return user;
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * Reads the posts held here instead of calling the Graph API, and ignores every parameter but
	 * fields.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		if (user == null) {
			throw new IOException("No session");
		}
		try {
			if (graphPath.equals("/me/permissions")) {
				return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("permission", "user_posts").put("status", "granted"))).toString();
			}
			Matcher fields = POSTS_FIELDS.matcher(String.valueOf(parameters.getString("fields")));
			if (!graphPath.equals("me") || !"GET".equals(httpMethod) || !fields.matches()) {
				throw new IOException("Unsupported request " + httpMethod + " " + graphPath + " " + parameters);
			}
			long since = fields.group(1) == null ? Long.MIN_VALUE : Long.parseLong(fields.group(1));
			List<Object[]> newestFirst = new ArrayList<Object[]>(posts);
			Collections.sort(newestFirst, (a, b) -> Long.compare((Long) b[1], (Long) a[1]));
			JSONArray data = new JSONArray();
			for (Object[] post : newestFirst) {
				if ((Long) post[1] > since && data.length() < Integer.parseInt(fields.group(2))) {
					data.put(new JSONObject().put("message", post[0]));
				}
			}
			return new JSONObject().put("id", user).put("posts", new JSONObject().put("data", data)).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
